/*
 * Declares the server's form-encoded POST endpoints for Retrofit, which OneHttpClient turns into a
 * live implementation. Each method sends every entry of its map as a form field, converting values
 * with toString(). Gson decodes the JSON body into a Map, which OneHttpClient wraps. Every path
 * starts with "/", so it replaces any path in the base URL rather than extending it.
 */
package com.cysavik.wansdk.network;

import java.util.Map;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import rx.Observable;

public interface UserService {
    @FormUrlEncoded
    @POST("/mem/ajax_login")
    Observable<Map<String, Object>> login(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_mobile_regist")
    Observable<Map<String, Object>> signUpByMobile(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_regist")
    Observable<Map<String, Object>> signUpByUsername(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_forget")
    Observable<Map<String, Object>> retrievePassword(@FieldMap Map<String, Object> params);

    /**
     * This path nests under /mem/send_ma, which verificationCodeForSettingMobile() uses on its
     * own.
     */
    @FormUrlEncoded
    @POST("/mem/send_ma/forget")
    Observable<Map<String, Object>> verificationCodeForRetrievingPassword(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_bind_mobile")
    Observable<Map<String, Object>> setMobile(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/send_ma")
    Observable<Map<String, Object>> verificationCodeForSettingMobile(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_edit_password")
    Observable<Map<String, Object>> modifyPassword(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_basic")
    Observable<Map<String, Object>> getUser(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/get_code")
    Observable<Map<String, Object>> getUserCheckCode(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/replace_tel_code")
    Observable<Map<String, Object>> verificationCodeForResettingMobile(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/replace_tel")
    Observable<Map<String, Object>> resetMobile(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/sys_contact")
    Observable<Map<String, Object>> getCustomerServiceContact(@FieldMap Map<String, Object> params);

    /**
     * topUpByWechat() and topUpByAlipay() share this path; OneHttpClient sets pay_type 2 or 1 to
     * separate them.
     */
    @FormUrlEncoded
    @POST("/mem/buy_coin")
    Observable<Map<String, Object>> topUpByWechat(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/buy_coin")
    Observable<Map<String, Object>> topUpByAlipay(@FieldMap Map<String, Object> params);

    /**
     * payByWanCard() and payByWanCoin() share /mem/pay, so only their params separate them.
     */
    @FormUrlEncoded
    @POST("/mem/pay")
    Observable<Map<String, Object>> payByWanCard(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/pay")
    Observable<Map<String, Object>> payByWanCoin(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/pay_trade")
    Observable<Map<String, Object>> pay(@FieldMap Map<String, Object> params);

    /**
     * /mem/check_order_dj and /mem/check_order differ only by the suffix; keep each bound to its
     * own method.
     */
    @FormUrlEncoded
    @POST("/mem/check_order_dj")
    Observable<Map<String, Object>> checkOrder(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/check_order")
    Observable<Map<String, Object>> checkTopUpOrder(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_pay_card")
    Observable<Map<String, Object>> getAvailableWanCard(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_bind_idcard")
    Observable<Map<String, Object>> identityAuthentication(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/ajax_agent_info")
    Observable<Map<String, Object>> needSignUpWithID(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/app_up")
    Observable<Map<String, Object>> checkUpdate(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/simulator")
    Observable<Map<String, Object>> getPackageNames(@FieldMap Map<String, Object> params);

    @FormUrlEncoded
    @POST("/mem/wg")
    Observable<Map<String, Object>> getPlugPackageNames(@FieldMap Map<String, Object> params);

    /**
     * Like all the others this returns the raw decoded Map; the Observable return type is what
     * lets RxJavaCallAdapterFactory handle the call.
     */
    @FormUrlEncoded
    @POST("/mem/twg")
    Observable<Map<String, Object>> getCheckPlugInterval(@FieldMap Map<String, Object> params);
}
