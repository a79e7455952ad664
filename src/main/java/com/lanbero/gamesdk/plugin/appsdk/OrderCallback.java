package com.lanbero.gamesdk.plugin.appsdk;

import java.util.Map;

/**
 * Final answer of an order status poll: the paid order, or an error map with errCode and errMsg.
 */
public interface OrderCallback {
    void success(Map resp);

    void fail(Map resp);
}
