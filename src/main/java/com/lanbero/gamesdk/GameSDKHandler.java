package com.lanbero.gamesdk;

/**
 * Receives every reply of GameSDK as a JSON command text.
 */
public interface GameSDKHandler {
    void sendMsg(String msg);
}
