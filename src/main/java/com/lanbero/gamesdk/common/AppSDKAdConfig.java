package com.lanbero.gamesdk.common;

import java.util.List;

/**
 * Filled from the JSON that AppSDK.initAd takes, so the field names must match its keys.
 */
public class AppSDKAdConfig {
    // 0 tt, 1 gdt, 2 xiaomi, 3 vivo, 4 4399, 5 oppo, 6 google, 7 applovin
    public int adType;
    public String adAppId;
    public List<String> preloadRewardVideoSlotIDs;
    public List<String> preloadFullVideoSlotIDs;
    public int videoAdMaxWaitTime;
}
