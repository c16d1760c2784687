/*
 * Stand-in for the Singular SDK and its server (neither is served here). It keeps the state that
 * the calls set (tracking stopped, limit data sharing, custom user id, global properties, device
 * token) and writes each event, revenue and ad revenue that the SDK would send, with its
 * attributes and that state, to the Android log under the tag "Singular". Nothing is written
 * while tracking is stopped.
 */
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class Singular {
    private static final String TAG = "Singular";

    private static SingularConfig sConfig;
    private static boolean sStopped;
    private static boolean sLimitDataSharing;
    private static boolean sTrackingOptIn;
    private static String sCustomUserId;
    private static String sDeviceToken;
    private static final Map<String, String> sGlobalProperties = new LinkedHashMap<>();

    private Singular() {
    }

    public static synchronized void init(Context context, SingularConfig config) {
        sConfig = config;
        send("session", "package", context.getPackageName());
    }

    public static synchronized void event(String name) {
        send("event", "name", name);
    }

    public static synchronized void eventJSON(String name, JSONObject args) {
        send("event", "name", name, "args", args);
    }

    public static synchronized void revenue(String currency, double amount, Map<String, Object> attributes) {
        send("revenue", "currency", currency, "amount", amount, "args", attributes);
    }

    public static synchronized void customRevenue(String name, String currency, double amount) {
        send("revenue", "name", name, "currency", currency, "amount", amount);
    }

    public static synchronized void adRevenue(SingularAdData data) {
        send("adRevenue", "data", data);
    }

    public static synchronized void stopAllTracking() {
        sStopped = true;
    }

    public static synchronized void resumeAllTracking() {
        sStopped = false;
    }

    public static synchronized boolean isAllTrackingStopped() {
        return sStopped;
    }

    public static synchronized void limitDataSharing(boolean limit) {
        sLimitDataSharing = limit;
    }

    public static synchronized boolean getLimitDataSharing() {
        return sLimitDataSharing;
    }

    public static synchronized void trackingOptIn() {
        sTrackingOptIn = true;
    }

    public static synchronized void setCustomUserId(String customUserId) {
        sCustomUserId = customUserId;
    }

    public static synchronized boolean setGlobalProperty(String key, String value, boolean overrideExisting) {
        if (!overrideExisting && sGlobalProperties.containsKey(key)) {
            return false;
        }
        sGlobalProperties.put(key, value);
        return true;
    }

    public static synchronized void setFCMDeviceToken(String token) {
        sDeviceToken = token;
        send("deviceToken", "service", "fcm", "token", token);
    }

    public static synchronized void setGCMDeviceToken(String token) {
        sDeviceToken = token;
        send("deviceToken", "service", "gcm", "token", token);
    }

    public static synchronized void onActivityPaused() {
        send("pause");
    }

    public static synchronized void onActivityResumed() {
        send("resume");
    }

    // Writes what would go to the server: the kind, its fields, then the state every request
    // carries.
    private static void send(String kind, Object... fields) {
        if (sStopped) {
            return;
        }
        StringBuilder sb = new StringBuilder(kind);
        for (int i = 0; i + 1 < fields.length; i += 2) {
            sb.append(' ').append(fields[i]).append('=').append(fields[i + 1]);
        }
        sb.append(" apiKey=").append(sConfig != null ? sConfig.apiKey : null)
                .append(" customUserId=").append(sCustomUserId)
                .append(" limitDataSharing=").append(sLimitDataSharing)
                .append(" trackingOptIn=").append(sTrackingOptIn)
                .append(" deviceToken=").append(sDeviceToken)
                .append(" globalProperties=").append(sGlobalProperties);
        Log.i(TAG, sb.toString());
    }
}
