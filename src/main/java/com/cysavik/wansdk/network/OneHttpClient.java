/*
 * Sends every SDK request through one shared Retrofit client and hands back RxJava Observables of
 * NetData. The constructor builds Retrofit with Gson body conversion and the RxJava call adapter,
 * then binds UserService. Each public method runs pack() on the caller's map, adds any
 * method-specific fields, calls the matching UserService endpoint and maps the decoded body into a
 * NetData. The caller's map is modified in place and its fields are fixed when the method is
 * called, while the HTTP request itself only starts when the returned Observable is subscribed.
 */
package com.cysavik.wansdk.network;

import com.cysavik.wansdk.api.WanApi;
import com.cysavik.wansdk.user.UserManager;
import com.cysavik.wansdk.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.functions.Func1;

public class OneHttpClient {
    /**
     * Created eagerly during class initialization, which the JVM runs once, so the Retrofit setup
     * happens on the first use of this class.
     */
    private static OneHttpClient ourInstance = new OneHttpClient();

    public static OneHttpClient getInstance() {
        return ourInstance;
    }

    private UserService userService;

    private OneHttpClient() {
        // The UserService paths begin with "/", so Retrofit resolves them against the host root of
        // BASE_URL and drops any path segment it carries.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(URLConfig.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        // Retrofit generates the UserService implementation here; it lives as long as the
        // singleton and is shared by all calls.
        userService = retrofit.create(UserService.class);
    }

    // Adds the session token and the app/channel ids sent with every request
    private void pack(HashMap<String, Object> params) {
        // getUser() must return a user object even before login, or this throws
        // NullPointerException; a token that StringUtils.isEmpty reports as empty is left out
        // instead of being sent blank.
        String token = UserManager.getInstance().getUser().getToken();
        if (!StringUtils.isEmpty(token)) {
            params.put("token", token);
        }
        // put() replaces existing keys, so any app_id, channel_id or sub_channel_id the caller
        // supplied is overwritten. Retrofit's @FieldMap rejects null values with
        // IllegalArgumentException, so these WanApi getters must not return null.
        params.put("app_id", WanApi.getAppId());
        params.put("channel_id", WanApi.getChannelId());
        params.put("sub_channel_id", WanApi.getSubChannelId());
    }

    /**
     * Only login and the two sign-up methods add "imei"; it is put after pack() and so overrides
     * any caller value.
     */
    public Observable<NetData> login(HashMap<String, Object> params) {
        pack(params);
        params.put("imei", WanApi.getImei());
        // Non-2xx HTTP answers and network failures reach subscribers through onError and never
        // become a NetData; only a decoded body is mapped.
        return userService.login(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        // One NetData per response body; the server's "ret" then decides success
                        // through isSuccess().
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * Same pattern as login(), including the "imei" field, but bound to the mobile sign-up
     * endpoint.
     */
    public Observable<NetData> signUpByMobile(HashMap<String, Object> params) {
        pack(params);
        params.put("imei", WanApi.getImei());
        return userService.signUpByMobile(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> signUpByUsername(HashMap<String, Object> params) {
        pack(params);
        params.put("imei", WanApi.getImei());
        return userService.signUpByUsername(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * Unlike the three methods above, this and the following wrappers send no "imei".
     */
    public Observable<NetData> retrievePassword(HashMap<String, Object> params) {
        pack(params);
        return userService.retrievePassword(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> verificationCodeForRetrievingPassword(HashMap<String, Object> params) {
        pack(params);
        return userService.verificationCodeForRetrievingPassword(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * Because pack() writes into the caller's map, reusing one HashMap for several requests
     * carries over earlier fields, such as "imei" from login() or "pay_type" from a top-up.
     */
    public Observable<NetData> setMobile(HashMap<String, Object> params) {
        pack(params);
        return userService.setMobile(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * Each verification-code wrapper maps to its own path (/mem/send_ma/forget, /mem/send_ma,
     * /mem/replace_tel_code), so they are not interchangeable even with the same params.
     */
    public Observable<NetData> verificationCodeForSettingMobile(HashMap<String, Object> params) {
        pack(params);
        return userService.verificationCodeForSettingMobile(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> modifyPassword(HashMap<String, Object> params) {
        pack(params);
        return userService.modifyPassword(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * No user id is added here; the request carries only the caller's fields plus pack()'s,
     * including the token when one is stored.
     */
    public Observable<NetData> getUser(HashMap<String, Object> params) {
        pack(params);
        return userService.getUser(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> getUserCheckCode(HashMap<String, Object> params) {
        pack(params);
        return userService.getUserCheckCode(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> verificationCodeForResettingMobile(HashMap<String, Object> params) {
        pack(params);
        return userService.verificationCodeForResettingMobile(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * resetMobile() posts to /mem/replace_tel, separate from the /mem/ajax_bind_mobile path of
     * setMobile().
     */
    public Observable<NetData> resetMobile(HashMap<String, Object> params) {
        pack(params);
        return userService.resetMobile(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> getCustomerServiceContact(HashMap<String, Object> params) {
        pack(params);
        return userService.getCustomerServiceContact(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * pay_type 2 is the only field telling this request apart from topUpByAlipay(), since both
     * post to /mem/buy_coin; it is put after pack() and overwrites any caller value.
     */
    public Observable<NetData> topUpByWechat(HashMap<String, Object> params) {
        pack(params);
        params.put("pay_type", 2);
        return userService.topUpByWechat(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> topUpByAlipay(HashMap<String, Object> params) {
        pack(params);
        // Alipay uses pay_type 1; Retrofit turns the Integer into the form text "1".
        params.put("pay_type", 1);
        return userService.topUpByAlipay(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * payByWanCard() and payByWanCoin() post to the same /mem/pay path with no added field, so
     * only the caller's params differ between them.
     */
    public Observable<NetData> payByWanCard(HashMap<String, Object> params) {
        pack(params);
        return userService.payByWanCard(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> payByWanCoin(HashMap<String, Object> params) {
        pack(params);
        return userService.payByWanCoin(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * pay() uses /mem/pay_trade, a separate path from the two /mem/pay wrappers above.
     */
    public Observable<NetData> pay(HashMap<String, Object> params) {
        pack(params);
        return userService.pay(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * checkOrder() and checkTopUpOrder() post to different paths, /mem/check_order_dj and
     * /mem/check_order; swapping them sends the query to the other endpoint.
     */
    public Observable<NetData> checkOrder(HashMap<String, Object> params) {
        pack(params);
        return userService.checkOrder(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> checkTopUpOrder(HashMap<String, Object> params) {
        pack(params);
        return userService.checkTopUpOrder(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * Exceptions thrown inside the map step, such as a ClassCastException from a non-numeric "ret"
     * in NetData, also reach subscribers as onError.
     */
    public Observable<NetData> getAvailableWanCard(HashMap<String, Object> params) {
        pack(params);
        return userService.getAvailableWanCard(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> identityAuthentication(HashMap<String, Object> params) {
        pack(params);
        return userService.identityAuthentication(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * A body that is not JSON makes Gson conversion fail, which likewise arrives as onError rather
     * than as an empty NetData.
     */
    public Observable<NetData> needSignUpWithID(HashMap<String, Object> params) {
        pack(params);
        return userService.needSignUpWithID(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * Nothing is cached: each subscription to the returned Observable sends a new request with the
     * same params.
     */
    public Observable<NetData> checkUpdate(HashMap<String, Object> params) {
        pack(params);
        return userService.checkUpdate(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> getPackageNames(HashMap<String, Object> params) {
        pack(params);
        return userService.getPackageNames(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    public Observable<NetData> getPlugPackageNames(HashMap<String, Object> params) {
        pack(params);
        return userService.getPlugPackageNames(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }

    /**
     * A plain numeric "data" payload ends up in NetData's object field and is read with
     * getIntFromObject().
     */
    public Observable<NetData> getCheckPlugInterval(HashMap<String, Object> params) {
        pack(params);
        return userService.getCheckPlugInterval(params)
                .map(new Func1<Map<String, Object>, NetData>() {
                    @Override
                    public NetData call(Map<String, Object> stringObjectMap) {
                        return new NetData(stringObjectMap);
                    }
                });
    }
}
