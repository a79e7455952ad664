/*
 * Stand-in for the Unity engine's native bootstrap, which unpacks and loads the engine's native
 * libraries before the player starts. There are no native libraries here: it only makes sure the
 * folder it is given exists.
 */
package com.selbeza.unity;

import java.io.File;

public class Boostrap {
    public static void InitNativeLibBeforeUnityPlay(String filesDir) {
        new File(filesDir).mkdirs();
    }
}
