/*
 * Stand-in for Alipay's client SDK (a billing service, not rebuilt here): payV2 takes the order
 * string and always answers unpaid, resultStatus "4000" (a payment that did not go through).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String resultStatus = "4000";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "9000".equals(resultStatus) ? "" : "订单未支付");
        return result;
    }
}
