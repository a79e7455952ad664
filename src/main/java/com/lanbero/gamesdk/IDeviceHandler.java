package com.lanbero.gamesdk;

/**
 * A processor that keeps the device id on the device's storage once the game asks for it.
 */
public interface IDeviceHandler {
    void tryWriteDevice();
}
