/*
 * Converts org.json trees into insertion-ordered maps and lists and back, recursing through every
 * level. Values that are neither maps nor lists pass through to org.json as they are. Java null
 * goes out as JSONObject.NULL, so its key stays in the output.
 */
package csdk.gluapptracking.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Converts between JSON text and plain maps and lists. JSON null becomes Java null.
 */
public class JsonUtil {
    private JsonUtil() {
    }

    public static Map<String, Object> parseJsonObject(String json) throws JSONException {
        // Malformed text throws JSONException from the JSONObject constructor.
        return toMap(new JSONObject(json));
    }

    public static String toJson(Map<String, Object> map) throws JSONException {
        return toJsonValue(map).toString();
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = Common.createMap();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is converted before it is put, so nested objects become maps.
            map.put(key, fromJsonValue(object.get(key)));
        }
        return map;
    }

    private static Object fromJsonValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJsonValue(array.get(i)));
            }
            return list;
        }
        // Strings, numbers and booleans pass through as org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys go through String.valueOf, so a null key becomes "null".
                object.put(String.valueOf(entry.getKey()), toJsonValue(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        // Putting plain null into a JSONObject would remove the key, so null is written as
        // JSONObject.NULL.
        return value == null ? JSONObject.NULL : value;
    }
}
