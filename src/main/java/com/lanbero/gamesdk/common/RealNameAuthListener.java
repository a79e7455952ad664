package com.lanbero.gamesdk.common;

/**
 * Lets the game take over the real-name prompts. Returning true from onRealNameAuth or onWarning
 * means the game handles it and the SDK shows nothing.
 */
public interface RealNameAuthListener {
    boolean onRealNameAuth();

    /**
     * There is no return value, so the SDK carries on whatever the game does here.
     */
    void onUserAuthed(String birthDay);

    /**
     * @param level 1 curfew, 2 daily time cap, 3 under the minimum age
     */
    boolean onWarning(int level, String message);
}
