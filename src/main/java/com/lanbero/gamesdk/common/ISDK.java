package com.lanbero.gamesdk.common;

/**
 * What the SDK offers to parts that run outside the processors, such as the WeChat entry
 * activities.
 */
public interface ISDK {
    GameSDKConfig config();

    /**
     * WeChat answers arrive here as commands, errors included.
     */
    void onRespMessage(Command cmd);
}
