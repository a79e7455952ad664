/*
 * Stand-in for ByteDance's applog analytics: the standard game events, reported through TeaAgent.
 */
package com.ss.android.common.lib;

import com.ss.android.common.applog.TeaAgent;

public class EventUtils {
    public static void setRegister(String method, boolean isSuccess) {
        TeaAgent.onEvent("register", "method=" + method + " success=" + isSuccess);
    }

    public static void setLogin(String method, boolean isSuccess) {
        TeaAgent.onEvent("login", "method=" + method + " success=" + isSuccess);
    }

    public static void setPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                   String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        TeaAgent.onEvent("purchase", "contentType=" + contentType + " contentName=" + contentName
                + " contentId=" + contentId + " contentNumber=" + contentNumber + " paymentChannel=" + paymentChannel
                + " currency=" + currency + " success=" + isSuccess + " amount=" + currencyAmount);
    }
}
