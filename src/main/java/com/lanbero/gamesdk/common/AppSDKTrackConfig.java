/*
 * Plain data holder for two tracking setting strings, without logic.
 */
package com.lanbero.gamesdk.common;

public class AppSDKTrackConfig {
    public String TTTrackID;
    public String TTAppName;
}
