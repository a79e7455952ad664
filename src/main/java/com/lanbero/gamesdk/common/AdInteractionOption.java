/*
 * Plain data holder with two public boolean flags and no behaviour.
 */
package com.lanbero.gamesdk.common;

public class AdInteractionOption {
    public boolean isMute;
    public boolean isAutoPlay;
}
