package csdk.gluapptracking.util;

import java.util.List;
import java.util.Map;

/**
 * Typed getters over a config map parsed from JSON. A null map gives the default. A dotted key
 * such as "a.b.c" is read through nested maps, and any level may also hold a dotted name whole,
 * so {"a": {"b.c": 1}} and {"a.b.c": 1} both answer it.
 */
public class ConfigUtil {
    private ConfigUtil() {
    }

    public static boolean getBoolean(Map<String, Object> map, String key) {
        return getBoolean(map, key, false);
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object value = get(map, key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public static double getDouble(Map<String, Object> map, String key) {
        return getDouble(map, key, 0.0);
    }

    public static double getDouble(Map<String, Object> map, String key, double defaultValue) {
        Object value = get(map, key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return Double.parseDouble((String) value);
        }
        return defaultValue;
    }

    public static long getLong(Map<String, Object> map, String key) {
        Long value = getNullableLong(map, key, null);
        return value != null ? value : 0L;
    }

    public static Long getNullableLong(Map<String, Object> map, String key, Long defaultValue) {
        Object value = get(map, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return Long.parseLong((String) value);
        }
        return defaultValue;
    }

    public static String getString(Map<String, Object> map, String key) {
        return getString(map, key, null);
    }

    public static String getString(Map<String, Object> map, String key, String defaultValue) {
        Object value = get(map, key);
        return value != null ? value.toString() : defaultValue;
    }

    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        return getMap(map, key, null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String key, Map<String, Object> defaultValue) {
        Object value = get(map, key);
        return value instanceof Map ? (Map<String, Object>) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> getList(Map<String, Object> map, String key) {
        Object value = get(map, key);
        return value instanceof List ? (List<Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    private static Object get(Map<String, Object> map, String key) {
        if (map == null || key == null) {
            return null;
        }
        if (map.containsKey(key)) {
            return map.get(key);
        }
        // Try each split of the key at a dot: the part before it names a nested map, which is
        // asked for the rest.
        for (int dot = key.indexOf('.'); dot >= 0; dot = key.indexOf('.', dot + 1)) {
            Object child = map.get(key.substring(0, dot));
            if (child instanceof Map) {
                Object value = get((Map<String, Object>) child, key.substring(dot + 1));
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }
}
