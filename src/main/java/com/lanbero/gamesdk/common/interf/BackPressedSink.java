/*
 * Callback that receives one boolean success flag and returns nothing.
 */
package com.lanbero.gamesdk.common.interf;

public interface BackPressedSink {
    void onCompleted(boolean success);
}
