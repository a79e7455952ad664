package com.lanbero.gamesdk.common;

/**
 * The way back from a processor to the game.
 */
public interface ICommandProxy {
    /**
     * Processors send the answer to each command they handle through here, whether it succeeded or
     * failed.
     */
    void sendCommand(Command cmd);

    void sendMsg(String msg);
}
