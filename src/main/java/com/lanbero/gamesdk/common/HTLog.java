/*
 * Record for one analytics log event; the constructor gives it a random UUID id, the Tga log type
 * and the current device time.
 */
package com.lanbero.gamesdk.common;

import java.util.Map;
import java.util.UUID;

public class HTLog {
    /**
     * The log types are distinct powers of two (1, 2, 4, 8), so an OR of several, e.g. 1 | 2 = 3,
     * keeps each one recoverable.
     */
    public static final int HTLogTypeAli = 1;
    public static final int HTLogTypeTga = 2;
    public static final int HTLogTyeeSelbezaAI = 4;
    public static final int HTLogTypeSelbezaPlatform = 8;

    public static final String HTEventTypeTrack = "track";
    public static final String HTEventTypeUserSetOnce = "user_setOnce";
    public static final String HTEventTypeUserUserAdd = "user_add";
    public static final String HTEventTypeUserSet = "user_set";
    public static final String HTEventTypeUserUnset = "user_unset";


    public String eventType;
    public String eventName;
    public String logId;
    public long timestamp; //发送这条日志的时间戳(当前设备的)
    public int logType; //需要上报给谁，看见HTLogType参数
    public Map<String, Object> property; // 自定义属性和预置属性都在这里
    public Map<String, Object> extra;

    public HTLog() {
        logId = UUID.randomUUID().toString();
        // Without a change after construction, the event goes to the Tga target only.
        logType = HTLogTypeTga;
        timestamp = System.currentTimeMillis();
    }
}
