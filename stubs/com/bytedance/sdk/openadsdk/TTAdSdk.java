/*
 * Stand-in for the ad service's client (the ad network is not rebuilt). Loading an ad takes
 * LOAD_TIME_MS on the main looper, as a round trip to the network would; a service started
 * without an app id, or an empty slot id, reports an error instead of an ad.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdSdk {
    public static final int ERROR_NOT_STARTED = 40000;
    public static final int ERROR_NO_SLOT = 40001;
    public static final long LOAD_TIME_MS = 300;

    public interface LoadListener {
        void onLoaded(TTAd ad);

        void onError(int code, String message);
    }

    private static String sAppId;

    public static void init(Context context, String appId) {
        sAppId = appId;
    }

    public static void loadAd(final String slotId, final LoadListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(sAppId)) {
                    listener.onError(ERROR_NOT_STARTED, "ad service not started");
                } else if (TextUtils.isEmpty(slotId)) {
                    listener.onError(ERROR_NO_SLOT, "slot id is empty");
                } else {
                    listener.onLoaded(new TTAd());
                }
            }
        }, LOAD_TIME_MS);
    }
}
