/*
 * Mutable settings record that SDKProcessor.handleInit fills from the game's init map and hands to
 * GameSDK; IHttpHelper reads RequestTimeout from it, and StorageHelper reads env.
 */
package com.lanbero.gamesdk.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameSDKConfig {
    /**
     * getEnvBy produces these values. StorageHelper has no case for Development, so value 2 falls
     * back to the "Prod" storage prefix.
     */
    public static final int App_Env_Type_Release = 0;
    public static final int App_Env_Type_Test = 1;
    public static final int App_Env_Type_Development = 2;

    public String channel;
    public boolean isEnableLog;
    public int env;
    public String key;
    public String GameID;
    public String GameVersion;
    public int RequestTimeout;

    public ArrayList<Map> AdsInfo;
    public String WxAdAppID;

    public String WeChatAppID; //微信标识
    public String QQAppID;
    public String TTTrackID;
    public String TTAppName;
    public String GoogleAppID; // google client_id
    public String a4399AppID;
    public String umengAppID;
    public String XiaomiAppID; //小米appid
    public String OppoAppID; // oppo AppID
    public String VivoAppID; // vivo AppID
    public String ApplovinAppID;

    //Option
    public String GDTAppID;
    /**
     * handleInit sets 10000 when the init map has no "videoAdMaxWaitTime".
     */
    public int VideoAdMaxWaitTime;

    public List<String> PreloadRVSlotIDs;
    public List<String> PreloadFSVSlotIDs;
    public String googleDeviceId;
}
