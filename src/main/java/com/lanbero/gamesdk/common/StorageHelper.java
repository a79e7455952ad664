/*
 * Persists string-keyed values through StorageUtil under keys prefixed by the environment, e.g.
 * "user" becomes "Test_user" in the test env or "Prod_user" otherwise. Each setter writes both to
 * the in-memory mTemp map and to storage. Each getter tries mTemp first and then reads storage,
 * parsing as needed; values read from storage are not put back into mTemp.
 */
package com.lanbero.gamesdk.common;

import android.content.Context;

import com.lanbero.gamesdk.common.utils.SafeMap;
import com.lanbero.gamesdk.common.utils.StorageUtil;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

public class StorageHelper {
    private GameSDKConfig config;
    private Context mContext;

    /**
     * Holds values in the form they were written (Map, String or Boolean), keyed by the prefixed
     * key; it starts empty on each new instance.
     */
    private Map mTemp = new HashMap();


    public StorageHelper(GameSDKConfig config, Context mContext) {
        this.config = config;
        this.mContext = mContext;
    }

    /**
     * A null config or any env other than Test maps to "Prod", so development and release share
     * keys.
     */
    private String getEnvString() {
        if (config == null) {
            return "Prod";
        }
        switch (config.env) {
            case GameSDKConfig.App_Env_Type_Test:
                return "Test";
            case GameSDKConfig.App_Env_Type_Release:
                return "Prod";
            default:
                return "Prod";
        }
    }

    private String getEnvKey(String key) {
        return getEnvString() + "_" + key;
    }

    private boolean isExisted(String key) {
        String res = StorageUtil.getStorage(key, mContext);
        return res != null;
    }
    public void setStorage(String key, Map map){
        key = getEnvKey(key);
        mTemp.put(key, map);
        // Maps are stored as JSON text and parsed back with Jackson in getStorage.
        StorageUtil.setStorage(key, new JSONObject(map).toString(), mContext);
    }

    public void setStorage(String key, String storage) {
        key = getEnvKey(key);
        mTemp.put(key, storage);
        StorageUtil.setStorage(key, storage, mContext);
    }

    public void setBool(String key, boolean value) {
        key = getEnvKey(key);
        mTemp.put(key, value);
        StorageUtil.setStorage(key, String.valueOf(value), mContext);
    }

    public void setString(String key, String str) {
        key = getEnvKey(key);
        mTemp.put(key, str);
        StorageUtil.setStorage(key, str, mContext);
    }

    /**
     * Removes from storage through the supplied context, not mContext.
     */
    public void clearStorage(String key, Context context) {
        key = getEnvKey(key);
        mTemp.remove(key);
        StorageUtil.clearStorage(key, context);
    }


    public Map getStorage(String key) {
        key = getEnvKey(key);
        Map cacheValue = SafeMap.transformTo(mTemp, key, null);
        if (cacheValue != null) {
            return cacheValue;
        }
        String res = StorageUtil.getStorage(key, mContext);
        // Nothing stored gives null, and so does JSON that Jackson cannot parse into a Map.
        if (res == null) {
            return null;
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            return objectMapper.readValue(res, Map.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean getBool(String key, boolean defaultValue) {
        key = getEnvKey(key);
        Boolean cacheValue = SafeMap.transformTo(mTemp, key, null);
        if (cacheValue != null) { return  cacheValue; }

        // A stored "TRUE" reads as true, since Boolean.valueOf ignores case.
        String boolString = StorageUtil.getStorage(key, mContext);
        if (boolString == null) {
            return defaultValue;
        }
        try {
            // Boolean.valueOf does not throw; a stored value other than "true" yields false.
            return Boolean.valueOf(boolString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        key = getEnvKey(key);
        String cacheValue = SafeMap.transformTo(mTemp, key, null);
        if (cacheValue != null) { return cacheValue; }

        String res = StorageUtil.getStorage(key, mContext);
        // The default applies only when nothing is stored under the prefixed key.
        if (res == null) {
            res = defaultValue;
        }
        return res;
    }

}
