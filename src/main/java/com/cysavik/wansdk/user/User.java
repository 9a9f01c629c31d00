/*
 * Mutable account record: login details, session token, profile, balance, auto-login choice and
 * real-name data. Each field has a getter, and all but nickName have a setter. isMobileExist and
 * minusBalance are the only methods that do more than read or write one field.
 */
package com.cysavik.wansdk.user;

import android.text.TextUtils;

/**
 * The stored account, kept as JSON by UserProfile. The balance is in cents.
 */
public class User {
    private String username;
    private String password;
    private String mobile;
    private String token;
    private String uid;
    private String avatar;
    private String nickName;
    /**
     * In cents: 1999 stands for 19.99.
     */
    private long balance;
    private boolean autoLogin;
    private int identityAuthentication;
    private String realName;
    private String idNumber;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Null and the empty string both count as no mobile.
     */
    public boolean isMobileExist() {
        return !TextUtils.isEmpty(mobile);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public long getBalance() {
        return balance;
    }

    public void setBalance(long balance) {
        this.balance = balance;
    }

    public void minusBalance(long amount) {
        // There is no floor here: 500 minus 800 leaves -300.
        balance -= amount;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /** 1 once the real name is authenticated, 0 before. */
    public int getIdentityAuthentication() {
        return identityAuthentication;
    }

    public void setIdentityAuthentication(int identityAuthentication) {
        this.identityAuthentication = identityAuthentication;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }
}
