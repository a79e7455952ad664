/*
 * Stand-in for the Unity engine's player (the engine itself is not rebuilt here). It is the view
 * the game would render into, knows the current activity, and prints every message the Android
 * side sends to the game's scripts, so a run shows what the game receives.
 */
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
        setBackgroundColor(Color.rgb(0x20, 0x30, 0x40));
    }

    /**
     * This stub only prints; real Unity delivers the message to the named script method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
    }
}
