package com.lanbero.gamesdk;

import com.lanbero.gamesdk.common.Command;

/**
 * Receives the answer to one AppSDK request: the reply's extra (null on most errors) and its meta.
 */
public interface CompletionHandler<T> {
    /**
     * Read extra only when meta's errCode is 0; on an error it is usually null.
     */
    void completed(T extra, Command.CommandMeta meta);
}
