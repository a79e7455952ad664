/*
 * Typed callback that receives a result of type T plus a Command.
 */
package com.lanbero.gamesdk.common;

public interface IObserver<T> {
    void onCompleted(T result, Command cmd);
}
