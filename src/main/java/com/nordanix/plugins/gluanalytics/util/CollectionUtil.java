package com.nordanix.plugins.gluanalytics.util;

import android.text.TextUtils;

import csdk.gluapptracking.util.Common;

import java.util.Map;

/**
 * Map helpers for building event data.
 */
public class CollectionUtil {
    private CollectionUtil() {
    }

    public static Map<String, Object> createMap() {
        return Common.createMap();
    }

    /**
     * A new map of the given key/value pairs, in order: createMap("a", 1, "b", 2).
     */
    public static Map<String, Object> createMap(Object... keyValues) {
        Map<String, Object> map = createMap();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Puts the value only when it is neither null nor empty.
     */
    public static void putIfNotEmpty(Map<String, Object> map, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }
}
