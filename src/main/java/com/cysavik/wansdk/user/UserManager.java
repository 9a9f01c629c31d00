/*
 * Keeps one shared login state for the SDK: a User record for internal data such as the token, and
 * a Player record exposed to the game. init must run first, because user and player stay null
 * until then and most methods use user directly. The login, sign-up, remote-user and
 * password-retrieval calls build a parameter map, send it through OneHttpClient, and flatMap the
 * response into saveUser. Login and sign-up also add device brand, model and OS version. saveUser
 * copies the server fields into user, mirrors them into player, saves through UserProfile and
 * completes without emitting. setMobile, resetMobile, modifyPassword, identityAuthentication and
 * needSignUpWithID return the raw response and change no local state.
 */
package com.cysavik.wansdk.user;

import android.os.Build;

import com.cysavik.wansdk.api.EmulatorChecker;
import com.cysavik.wansdk.api.Player;
import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.network.NetData;
import com.cysavik.wansdk.network.OneHttpClient;
import com.cysavik.wansdk.storage.UserProfile;

import java.util.HashMap;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class UserManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static UserManager ourInstance = new UserManager();

    /**
     * 用户数据，用来存储token等，内部使用
     */
    private User user;
    /**
     * 游戏数据，提供给外部游戏使用
     */
    private Player player;

    /**
     * 单例
     */
    public static UserManager getInstance() {
        return ourInstance;
    }

    private UserManager() {
    }

    public void init() {

        // The stored user's token is cleared, so a restored profile counts as logged out until a
        // new login succeeds, while uid, avatar and nickname carry over to the Player.
        user = UserProfile.getInstance().getUser();
        player = new Player();

        if (user == null) {
            user = new User();
        } else {
            // 清除上次保存的token
            user.setToken(null);

            player.setUid(user.getUid());
            player.setAvatar(user.getAvatar());
            player.setNickName(user.getNickName());
        }
    }

    public User getUser() {
        // Before init this returns a new empty User each call without storing it, so setters on
        // that object are lost.
        return user == null ? new User() : user;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isLogined() {

        // Login state is simply whether a token is held; this throws if init has not run.
        return user.getToken() != null;
    }

    public boolean isAutoLogin() {

        return user.isAutoLogin();
    }

    public Observable<NetData> autoLogin() {

        // Uses the stored username, or the mobile if there is none, together with the saved
        // password, and keeps auto-login on.
        return login(user.getUsername() != null ? user.getUsername() : user.getMobile(), user.getPassword(), true);
    }

    public Observable<NetData> login(String username, String password, boolean autoLogin) {

        // The credentials are written to user before the request, so they stay set even if the
        // request fails.
        user.setUsername(username);
        user.setPassword(password);
        user.setAutoLogin(autoLogin);

        HashMap<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("os", Build.VERSION.RELEASE);

        return OneHttpClient.getInstance()
                .login(map)
                .flatMap(new Func1<NetData, Observable<NetData>>() {
                    @Override
                    public Observable<NetData> call(NetData netData) {

                        return saveUser(netData);
                    }
                });
    }

    public Observable<NetData> signUpByMobile(String mobile, String password, String verificationCode) {

        user.setMobile(mobile);
        user.setPassword(password);

        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("password", password);
        map.put("code", verificationCode);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("os", Build.VERSION.RELEASE);

        return OneHttpClient.getInstance()
                .signUpByMobile(map)
                .flatMap(new Func1<NetData, Observable<NetData>>() {
                    @Override
                    public Observable<NetData> call(NetData netData) {

                        return saveUser(netData);
                    }
                });
    }

    /**
     * Same as the three-argument overload, plus card_name and card_no for identity details.
     */
    public Observable<NetData> signUpByMobile(String mobile, String password, String verificationCode, String realName, String idNumber) {

        user.setMobile(mobile);
        user.setPassword(password);

        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("password", password);
        map.put("code", verificationCode);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("os", Build.VERSION.RELEASE);
        map.put("card_name", realName);
        map.put("card_no", idNumber);

        return OneHttpClient.getInstance()
                .signUpByMobile(map)
                .flatMap(new Func1<NetData, Observable<NetData>>() {
                    @Override
                    public Observable<NetData> call(NetData netData) {

                        return saveUser(netData);
                    }
                });
    }

    public Observable<NetData> signUpByUsername(String username, String password) {

        user.setUsername(username);
        user.setPassword(password);

        HashMap<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("os", Build.VERSION.RELEASE);

        return OneHttpClient.getInstance()
                .signUpByUsername(map)
                .flatMap(new Func1<NetData, Observable<NetData>>() {
                    @Override
                    public Observable<NetData> call(NetData netData) {

                        return saveUser(netData);
                    }
                });
    }

    /**
     * Used by the sign-up screen; it adds real name, ID number and mobile to the username sign-up
     * parameters.
     */
    public Observable<NetData> signUpByUsername(String username, String password, String realName, String idNumber, String mobile) {

        user.setUsername(username);
        user.setPassword(password);

        HashMap<String, Object> map = new HashMap<>();
        map.put("username", username);
        map.put("password", password);
        map.put("brand", Build.BRAND);
        map.put("model", Build.MODEL);
        map.put("os", Build.VERSION.RELEASE);
        map.put("card_name", realName);
        map.put("card_no", idNumber);
        map.put("mobile", mobile);

        return OneHttpClient.getInstance()
                .signUpByUsername(map)
                .flatMap(new Func1<NetData, Observable<NetData>>() {
                    @Override
                    public Observable<NetData> call(NetData netData) {

                        return saveUser(netData);
                    }
                });
    }

    /**
     * Sends no parameters; the response goes through saveUser like a login and refreshes the saved
     * profile.
     */
    public Observable<NetData> getRemoteUser() {

        HashMap<String, Object> map = new HashMap<>();

        return OneHttpClient.getInstance()
                .getUser(map)
                .flatMap(new Func1<NetData, Observable<NetData>>() {
                    @Override
                    public Observable<NetData> call(NetData netData) {

                        return saveUser(netData);
                    }
                });
    }

    /**
     * Unlike login, this writes no credentials to user before the request; only the server
     * response updates it, through saveUser.
     */
    public Observable<NetData> retrievePassword(String mobile, String password, String verificationCode) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("password", password);
        map.put("code", verificationCode);

        return OneHttpClient.getInstance()
                .retrievePassword(map)
                .flatMap(new Func1<NetData, Observable<NetData>>() {
                    @Override
                    public Observable<NetData> call(NetData netData) {

                        return saveUser(netData);
                    }
                });
    }

    public Observable<NetData> saveUser(final NetData netData) {

        // Observable.create defers the work until subscription, so it runs on whatever scheduler
        // the subscriber chose.
        return Observable.create(new Observable.OnSubscribe<NetData>() {
            @Override
            public void call(Subscriber<? super NetData> subscriber) {

                // 检查模拟器，在保存用户之前检查
                if (netData.isSuccess() && netData.getInt("simulator") == 0 && EmulatorChecker.getInstance().isRunningInEmulator()) {
                    subscriber.onError(new Error(EmulatorChecker.getInstance().getMsg()));
                    return;
                }

                // 登录
                if (netData.isSuccess()) {

                    String token = netData.getString("token");

                    // When getString returns null for "token", the current token is kept, so a
                    // response without a token doesn't log the user out.
                    if (token != null) {

                        user.setToken(token);
                    }

                    user.setUid(netData.getString("uid"));
                    user.setUsername(netData.getString("username"));
                    user.setMobile(netData.getString("mobile"));
                    user.setAvatar(netData.getString("avatar"));
                    user.setBalance(netData.getLong("coin"));
                    user.setIdentityAuthentication(netData.getInt("is_bind"));
                    user.setRealName(netData.getString("card_name"));
                    user.setIdNumber(netData.getString("card_no"));

                    player.setUid(user.getUid());
                    player.setAvatar(user.getAvatar());
                    // The nickname comes from user as it stands, because this response sets no
                    // nickname field.
                    player.setNickName(user.getNickName());

                    // The profile is saved before onCompleted, so a completion handler can rely on
                    // the saved state.
                    UserProfile.getInstance().setUser(user).save();

                    subscriber.onCompleted();

                    WanApi.setCanShowFloatWindow(true);

                } else {

                    // The server's msg becomes the Error message, which callers such as the
                    // sign-up screen show directly.
                    subscriber.onError(new Error(netData.getMsg()));
                }
            }
        });
    }

    public Observable<NetData> setMobile(String mobile, String verificationCode) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("code", verificationCode);

        // The response goes straight back to the caller; the local user's mobile is not updated
        // here.
        return OneHttpClient.getInstance()
                .setMobile(map);
    }

    public Observable<NetData> resetMobile(String mobile, String newVerificationCode, String oldVerificationCode) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("mobile", mobile);
        map.put("code", newVerificationCode);
        map.put("old_code", oldVerificationCode);

        return OneHttpClient.getInstance()
                .resetMobile(map);
    }

    public Observable<NetData> modifyPassword(String password, String newPassword) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("password", password);
        map.put("new_password", newPassword);

        return OneHttpClient.getInstance()
                .modifyPassword(map);
    }

    /**
     * The cleared state is saved, so the next init restores a user with auto-login off and no
     * password to log in with.
     */
    public void logout() {

        // 关闭自动登录
        user.setAutoLogin(false);
        // 清除token
        user.setToken(null);
        // 清除密码，避免下次自动登录
        user.setPassword(null);

        UserProfile.getInstance().setUser(user).save();

        // 关闭悬浮按钮
        WanApi.setCanShowFloatWindow(false);
    }

    public Observable<NetData> identityAuthentication(String realName, String idNumber) {

        HashMap<String, Object> map = new HashMap<>();
        map.put("card_name", realName);
        map.put("card_no", idNumber);

        return OneHttpClient.getInstance()
                .identityAuthentication(map);
    }

    public Observable<NetData> needSignUpWithID() {

        HashMap<String, Object> map = new HashMap<>();
        // The request always sends type 0, and the response is returned without being saved.
        map.put("type", 0);

        return OneHttpClient.getInstance()
                .needSignUpWithID(map);
    }
}
