/*
 * Plain mutable bean of three strings, uid, avatar and nickName, each null until its setter runs;
 * nothing is validated or derived.
 */
package com.cysavik.wansdk.api;

/**
 * The logged-in player as the game sees it.
 */
public class Player {
    private String uid;
    private String avatar;
    private String nickName;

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

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
