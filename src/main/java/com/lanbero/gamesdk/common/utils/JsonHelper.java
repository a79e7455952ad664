/*
 * The conversion is recursive. toMap walks an object's keys and hands each value to toJava. toJava
 * calls back into toMap for nested objects and loops over arrays element by element, so nesting of
 * any depth ends up as maps and lists.
 */
package com.lanbero.gamesdk.common.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns org.json values into plain Java ones: objects become maps, arrays ArrayLists and JSON null
 * becomes null.
 */
public class JsonHelper {

    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toJava(json.get(key)));
        }
        return map;
    }

    private static Object toJava(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            // The index order is kept, so list position i matches array position i.
            for (int i = 0; i < array.length(); i++) {
                list.add(toJava(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL is a sentinel object, not Java null, so it is compared by identity and
        // turned into null. SafeMap reads then treat such a key as missing. Strings, numbers and
        // booleans pass through unchanged.
        return value == JSONObject.NULL ? null : value;
    }
}
