/*
 * Stand-in for ByteDance's applog analytics client. It sends nothing: it keeps what it is told
 * (the aid, app name and channel at init, the install and device ids it hands out, the user id)
 * and prints each event it receives as one "applog ..." line.
 */
package com.ss.android.common.applog;

import android.app.Activity;

import java.util.UUID;

public class TeaAgent {
    private static TeaConfig sConfig;
    private static String sInstallId;
    private static String sDeviceId;
    private static String sUserUniqueId;

    public static synchronized void init(TeaConfig config) {
        sConfig = config;
        sInstallId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        sDeviceId = String.valueOf(Math.abs(UUID.randomUUID().getLeastSignificantBits()));
        print("init aid=" + config.aid + " appName=" + config.appName + " channel=" + config.channel
                + " installId=" + sInstallId);
    }

    /**
     * The stand-in prints every event anyway, so debug output changes nothing.
     */
    public static void setDebug(boolean debug) {
    }

    public static String getInstallId() {
        return sInstallId;
    }

    public static String getServerDeviceId() {
        return sDeviceId;
    }

    /**
     * The session id of the collecting server; this stand-in has no server, so none.
     */
    public static String getServerSSID() {
        return null;
    }

    public static void setUserUniqueID(String uniqueId) {
        sUserUniqueId = uniqueId;
    }

    public static void onResume(Activity activity) {
        print("onResume " + activity.getLocalClassName());
    }

    public static void onPause(Activity activity) {
        print("onPause " + activity.getLocalClassName());
    }

    public static void onEvent(String event, String params) {
        if (sConfig == null) {
            return;
        }
        print("event " + event + " user=" + sUserUniqueId + " " + params);
    }

    private static void print(String line) {
        System.out.println("applog " + line);
    }
}
