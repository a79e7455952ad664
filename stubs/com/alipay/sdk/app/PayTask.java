/*
 * Stand-in for Alipay's payment client (billing). It never takes money: every payment answers
 * "6001" (the user left the cashier) unless a test's own call to setNextResult sets the status of
 * the next payment. An empty order string answers "4000" (order error).
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String sNextStatus;

    public PayTask(Activity activity) {
    }

    public static synchronized void setNextResult(String resultStatus) {
        sNextStatus = resultStatus;
    }

    /**
     * Alipay's payV2 opens its cashier and blocks until the user finishes; this one answers at
     * once and never pays.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status;
        synchronized (PayTask.class) {
            status = sNextStatus == null ? "6001" : sNextStatus;
            sNextStatus = null;
        }
        if (TextUtils.isEmpty(orderInfo)) {
            status = "4000";
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "9000".equals(status) ? orderInfo : "");
        result.put("memo", "9000".equals(status) ? "" : "payment not completed: " + status);
        return result;
    }
}
