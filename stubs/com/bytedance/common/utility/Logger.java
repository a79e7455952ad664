/*
 * Stand-in for ByteDance's log switch used by the analytics client.
 */
package com.bytedance.common.utility;

public class Logger {
    private static int sLevel;

    public static void setLogLevel(int level) {
        sLevel = level;
    }
}
