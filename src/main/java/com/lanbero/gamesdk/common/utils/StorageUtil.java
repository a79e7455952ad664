/*
 * Thin string key-value store over a private SharedPreferences file kept apart from the
 * DeviceUtils file. getStorage returns null for an absent key. setStorage and clearStorage use
 * apply, so the disk write finishes in the background while later reads already see the change.
 */
package com.lanbero.gamesdk.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageUtil {

    private static final String PREFS_FILE = "sdk_storage.xml";

    public static String getStorage(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        return sp.getString(key, null);
    }

    public static void setStorage(String key, String value, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).apply();
    }

    public static void clearStorage(String key, Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        sp.edit().remove(key).apply();
    }

}
