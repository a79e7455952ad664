/*
 * Builds ad-lifecycle records as string-keyed maps and publishes them synchronously through the
 * EventBus singleton. Show steps go under EVENT_AD_SHOW and finish results under EVENT_AD_FINISH.
 * The convenience methods only fill in fixed step labels and codes before delegating to onAdShow
 * or onAdFinish.
 */
package com.lanbero.gamesdk.common.logs;

import com.lanbero.gamesdk.common.consts.EventConsts;
import com.lanbero.gamesdk.common.foundation.EventBus;

import java.util.HashMap;
import java.util.Map;

public class HTLogUtils {
    public static void onAdShowBegin(String adType, String slotId) {
        onAdShow(adType, slotId, "begin");
    }

    public static void onAdShowEnd(String adType, String slotId) {
        onAdShow(adType, slotId, "suc");
    }

    public static void onAdShow(String adType, String slotId, String eventStep) {
        Map<String, Object> map = new HashMap<>();
        map.put("adType", adType);
        map.put("slotID", slotId);
        map.put("eventStep", eventStep);
        EventBus.getInstance().notify(EventConsts.EVENT_AD_SHOW, map);
    }

    /**
     * Publishes two events in order: first a show event with step "suc", then a finish event with
     * step "complete", state 0 and close type 0. The overload that takes closeType skips the show
     * event.
     */
    public static void onAdFinishByCompleted(final String adType, final String slotId) {
        onAdShowEnd(adType, slotId);
        onAdFinish(adType, slotId, "complete", 0, 0);
    }

    public static void onAdFinishByCompleted(final String adType, final String slotId, int closeType) {
        onAdFinish(adType, slotId, "complete", 0, closeType);
    }

    /**
     * 失败时 eventState 为错误码，closeType 固定为 -1
     */
    public static void onAdFinishByFailed(final String adType, final String slotId, int eventState) {
        onAdFinish(adType, slotId, "fail", eventState, -1);
    }

    public static void onAdFinish(String adType, String slotId, String eventStep, int eventState, int closeType) {
        Map<String, Object> map = new HashMap<>();
        map.put("adType", adType);
        map.put("slotID", slotId);
        map.put("eventStep", eventStep);
        map.put("closeType", closeType);
        map.put("eventState", eventState);
        // Show duration is not measured here; every finish record carries 0.
        map.put("adShowTime", 0);
        EventBus.getInstance().notify(EventConsts.EVENT_AD_FINISH, map);
    }

}
