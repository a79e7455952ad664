/*
 * Chooses the base URL for each backend service the SDK calls: user center, pay center, platform
 * and S-API. All four getters follow the same two-step order. When the override property is set,
 * all four services resolve to the same base URL.
 */
package com.lanbero.gamesdk.common.utils;

import com.lanbero.gamesdk.common.GameSDKConfig;

/**
 * env 0 selects production hosts; any other value selects the test hosts. When the system property
 * "gamesdk.host" is set, every host is that base URL instead (a server on this machine).
 */
public class HostUtils {

    public static final String HOST_PROPERTY = "gamesdk.host";

    /**
     * 获取UserCenter服务器地址
     */
    public static String getUserCenterHost(GameSDKConfig gameConfig) {
        // gameConfig is dereferenced only when the property is absent, so a null config works
        // while the override is set. The property value is returned as-is, with no
        // service-specific path added.
        if (System.getProperty(HOST_PROPERTY) != null) {
            return System.getProperty(HOST_PROPERTY);
        }
        // Any env value other than App_Env_Type_Release, including unexpected ones, picks the test
        // host.
        if (gameConfig.env != GameSDKConfig.App_Env_Type_Release) {
            return "https://ucenter-app-server-test.gamesdk.example";
        }
        return "https://ucenter-app-server.gamesdk.example";
    }

    /**
     * 获取PayCenter服务器地址
     */
    public static String getPayCenterHost(GameSDKConfig gameConfig) {
        if (System.getProperty(HOST_PROPERTY) != null) {
            return System.getProperty(HOST_PROPERTY);
        }
        if (gameConfig.env != GameSDKConfig.App_Env_Type_Release) {
            return "https://pay-app-server-test.gamesdk.example";
        }
        return "https://pay-app-server.gamesdk.example";
    }

    /**
     * 获取统一平台服务器地址
     */
    public static String getPlatformHost(GameSDKConfig gameConfig) {
        if (System.getProperty(HOST_PROPERTY) != null) {
            return System.getProperty(HOST_PROPERTY);
        }
        if (gameConfig.env != GameSDKConfig.App_Env_Type_Release) {
            return "https://platform-test.gamesdk.example";
        }
        return "https://platform.gamesdk.example";
    }

    /**
     * 获取后台服务 S-API 服务器地址
     */
    public static String getSApiHost(GameSDKConfig gameConfig) {
        if (System.getProperty(HOST_PROPERTY) != null) {
            return System.getProperty(HOST_PROPERTY);
        }
        if (gameConfig.env != GameSDKConfig.App_Env_Type_Release) {
            return "https://sapi-test.gamesdk.example";
        }
        return "https://sapi.gamesdk.example";
    }

}
