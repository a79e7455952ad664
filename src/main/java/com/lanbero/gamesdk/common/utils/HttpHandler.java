package com.lanbero.gamesdk.common.utils;

import java.util.Map;

/**
 * Answer of one HTTP request: the response's data, or an error map with errCode and errMsg.
 */
public interface HttpHandler {
    void success(Map<String, Object> data);

    void fail(Map<String, Object> data);
}
