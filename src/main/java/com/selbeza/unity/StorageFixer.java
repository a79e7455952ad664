/*
 * Carries a saved SDK token from an older preferences file into the current one under an
 * environment-specific key. resetTokenFromStorage has to run before the two helpers, because it
 * stores the context they use.
 */
package com.selbeza.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class StorageFixer {

    private static Context mContext = null;

    private static String getStorage(String key,String name){
        SharedPreferences preferences = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        return preferences.getString(key, null);
    }

    private static void setStorage(String key,String value,String name){
        SharedPreferences preferences = mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Builds the key from env, which defaults to "Prod" on null; for example "Test" gives
     * "Test___app_sdk_TokenInfo". If sdk_storage.xml already holds that key, nothing changes.
     * Otherwise the same key is read from the older file and, if found, copied over with apply(),
     * which writes asynchronously.
     */
    public static void resetTokenFromStorage(Context context, String env){
        mContext = context;
        Log.d("Storagefix", "JS resetTokenFromStorage "+ env);
        String curEnv = "Prod";
        if (env != null) {
            curEnv = env;
        }
        String newKey = curEnv +"___app_sdk_TokenInfo";
        String newToken = getStorage(newKey,"sdk_storage.xml");
        Log.d("Storagefix", "JS newToken " + (newToken != null));
        if (newToken != null) {
            return;
        }

        String oldToken = getStorage(newKey,"team5-apk.lanbero.com");
        Log.d("Storagefix", "JS oldToken " + (oldToken != null));
        if (oldToken == null) {
            String oldToken2 = getStorage("__app_sdk_TokenInfo","team5-apk.lanbero.com");
            Log.d("Storagefix", "JS oldKey token " + (oldToken2 != null));
            return;
        }

        //处理老用户token
        if (oldToken != null) {
            setStorage(newKey, oldToken,"sdk_storage.xml");
            return;
        }
    }
}
