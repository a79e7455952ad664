package com.lanbero.gamesdk.common.utils;

import java.util.Map;

/**
 * Typed reads from loosely typed maps (JSON, command extras) that never throw: a null map, a
 * missing key or a value of another type gives the caller's default.
 */
public class SafeMap {

    /**
     * The default's own class is the expected type; with a null default the value is returned as
     * it is. T is the caller's target type, so a default such as new ArrayList<>() can be cast.
     */
    public static <T> T transformTo(Map map, String key, Object defaultValue) {
        // With a default of "" the value must be a String, so a number stored under that key gives
        // "".
        Class type = defaultValue == null ? Object.class : defaultValue.getClass();
        return (T) transformTo(map, key, defaultValue, type);
    }

    public static <T> T transformTo(Map map, String key, T defaultValue, Class<T> type) {
        if (map == null) {
            return defaultValue;
        }
        Object value = map.get(key);
        // isInstance accepts subclasses, so Integer and Double both pass when Number is asked for.
        if (value == null || !type.isInstance(value)) {
            return defaultValue;
        }
        return (T) value;
    }
}
