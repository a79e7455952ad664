/*
 * Stand-in for ByteDance's log switch used by the analytics client. The stand-in client keeps no
 * log of its own, so there is nothing to switch.
 */
package com.bytedance.common.utility;

public class Logger {
    public static void setLogLevel(int level) {
    }
}
