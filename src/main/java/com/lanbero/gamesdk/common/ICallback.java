/*
 * Callback taking an untyped result together with a Command object.
 */
package com.lanbero.gamesdk.common;

public interface ICallback {
    void onCompleted(Object result, Command cmd);
}
