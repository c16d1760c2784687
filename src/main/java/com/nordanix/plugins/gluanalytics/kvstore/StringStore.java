package com.nordanix.plugins.gluanalytics.kvstore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The analytics ids and settings kept across launches, in the app's SharedPreferences. init must
 * run before get or set.
 */
public class StringStore {
    public enum Key {
        ANALYTICS_ID,
        REV_ID,
        SESSION_ID,
        ANALYTICS_APP_NAME,
        ANALYTICS_ENV
    }

    private static SharedPreferences sPreferences;

    private StringStore() {
    }

    public static void init(Context context) {
        sPreferences = context.getSharedPreferences("gluanalytics.kvstore", Context.MODE_PRIVATE);
    }

    public static String get(Key key) {
        return sPreferences.getString(key.name(), null);
    }

    /**
     * A null value removes the key.
     */
    public static void set(Key key, String value) {
        sPreferences.edit().putString(key.name(), value).apply();
    }
}
