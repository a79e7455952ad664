/*
 * Holds an app's SDK settings (game ID, version, environment, channel, key, request timeout, log
 * switch) as public fields; the environment constants use the same 0/1/2 numbering as
 * GameSDKConfig.
 */
package com.lanbero.gamesdk.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppSDKConfig {
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppEnv {
    }

    /**
     * env defaults to 0 (product), as Java zero-initialises int fields.
     */
    public static final int AppEnv_Product = 0;
    public static final int AppEnv_Test = 1;
    public static final int AppEnv_Development = 2;

    // 游戏的id
    public String gameID;
    // 该游戏的版本
    public String gameVersion;
    // 请求的环境，默认 prod
    public int env;

    public String channel;
    public String key;
    // 请求超时时间
    public int requestTimeout;
    public boolean isEnableLog;
}
