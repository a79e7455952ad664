/*
 * Event names used as keys in EventBus; each value is the same text as its constant name, and
 * since the bus matches names with equals, a literal string with that text selects the same
 * observers.
 */
package com.lanbero.gamesdk.common.consts;

public class EventConsts {
    /**
     * 广告展示
     */
    public static final String EVENT_AD_SHOW = "EVENT_AD_SHOW";

    /**
     * 广告结束
     */
    public static final String EVENT_AD_FINISH = "EVENT_AD_FINISH";

    /**
     * SDK 初始化
     */
    public static final String EVENT_SDK_INIT = "EVENT_SDK_INIT";

    /**
     * 用户已登录
     */
    public static final String EVENT_USER_LOGINED = "EVENT_USER_LOGINED";

}
