package com.lanbero.gamesdk.common;

/**
 * Empty fields are filled from the current user.
 */
public class UserTrackData {
    public String uniqueId;
    public String method;
}
