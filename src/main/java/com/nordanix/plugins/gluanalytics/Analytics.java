/*
 * Tracks one app's analytics identity and session and turns each typed log call into a single JSON
 * record. The constructor reads the stored revenue id and any stored device id. init hands the ids
 * to the host callback, and later user, revenue-id and session changes go to that same callback,
 * so init must run before any method that reports to it. Every log method funnels through record,
 * which merges its named arguments with the caller's data, the current ids, the session, the
 * identities and, once set, the targeted-ads flag. Firebase is handled apart: the personalised-ads
 * user property is recomputed from two flags whenever either changes.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import csdk.gluapptracking.util.JsonUtil;

import org.json.JSONException;

import java.util.Map;
import java.util.UUID;

/**
 * The analytics of one app and environment: its ids, user, sessions and identities, and one
 * event record per log call. The host hands it a callback through init, which is told of the ids,
 * user and session changes and player storage requests.
 */
public class Analytics {
    /**
     * Log tag for every record line and for records that fail to convert.
     */
    private static final String TAG = "GluAnalytics";

    private final String mAppName;
    private final String mEnvironment;
    /**
     * The stored id when one is present, else a fresh random UUID; fixed for the life of this
     * object.
     */
    private final String mAnalyticsDeviceId;
    /**
     * Either "stored" or "new", telling the callback where the device id came from.
     */
    private final String mAnalyticsSource;
    private final String mAndroidId;
    private final FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Insertion-ordered identities from internal_addGluIdentity; the live map goes into each
     * record, so later additions appear in later records.
     */
    private final Map<String, Object> mIdentities = CollectionUtil.createMap();

    /**
     * Assigned by init; destroy, the user and revenue setters, onResume and internal_updatePSValue
     * all call it, so they need init first.
     */
    private IAnalyticsCallback mCallback;
    /**
     * Null until setUserIdentifier runs, and reported and recorded as null until then.
     */
    private String mUserId;
    /**
     * Starts as the stored revenue id, which may be null; internal_setRevID replaces it.
     */
    private String mRevId;
    /**
     * Each instance starts with its own random session; only onResume after onPause replaces it.
     */
    private String mSessionId = UUID.randomUUID().toString();
    /**
     * Set by onPause and cleared by onResume.
     */
    private boolean mPaused;
    // Null until set: then it is sent with every event record.
    private Boolean mTargetedAds;
    /**
     * Combined with the next field in updateFirebasePersonalizedAds; the user property is written
     * only when one of the two setters runs, so these defaults alone set nothing.
     */
    private boolean mFirebaseUnderAge;
    private boolean mFirebaseAllowPersonalizedAds = true;

    /**
     * StringStore.init must have run: the device id is kept there across launches.
     */
    public Analytics(Context context, String appName, String environment) {
        mAppName = appName;
        mEnvironment = environment;

        String storedId = StringStore.get(StringStore.Key.ANALYTICS_ID);
        mAnalyticsDeviceId = TextUtils.isEmpty(storedId) ? UUID.randomUUID().toString() : storedId;
        // An empty or missing stored id gives a fresh UUID and the source "new"; any other value
        // is reused with the source "stored".
        mAnalyticsSource = TextUtils.isEmpty(storedId) ? "new" : "stored";
        // Null when nothing is stored under the key.
        mRevId = StringStore.get(StringStore.Key.REV_ID);
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Sets the callback and announces the ids to it. The advertising and app set ids come from
     * Google Play services, which are not here, so they are null.
     */
    public void init(IAnalyticsCallback callback) {
        mCallback = callback;
        // Arguments follow the onInit order: device id, its source, revenue id, then four slots of
        // which only the Android id is filled.
        mCallback.onInit(mAnalyticsDeviceId, mAnalyticsSource, mRevId, null, mAndroidId, null, null);
    }

    public void destroy() {
        // Only tells the callback; no state here is reset.
        mCallback.onDestroy();
    }

    public String getAnalyticsDeviceIdentifier() {
        return mAnalyticsDeviceId;
    }

    public String getRevenueIdentifier() {
        return mRevId;
    }

    public String getSessionIdentifier() {
        return mSessionId;
    }

    public String getAnalyticsApplicationName() {
        return mAppName;
    }

    public String getAnalyticsEnvironment() {
        return mEnvironment;
    }

    public void setUserIdentifier(String userId) {
        mUserId = userId;
        // The callback always gets the user and revenue ids as a pair, so both setters report both
        // values.
        mCallback.onUserIdChanged(mUserId, mRevId);
    }

    public void internal_setRevID(String revId, String initialPlatform, boolean synced) {
        mRevId = revId;
        // Sends the same pair as setUserIdentifier, with the current user id.
        mCallback.onUserIdChanged(mUserId, mRevId);
    }

    public void internal_addGluIdentity(String key, String value) {
        // A repeated key replaces its value and keeps its first position in the map.
        mIdentities.put(key, value);
    }

    public void onPause() {
        // Only a flag: the session id changes at the next onResume, not here.
        mPaused = true;
    }

    /**
     * A resume after a pause starts a new session. The callback is told either way and publishes
     * the id only when it changed.
     */
    public void onResume() {
        if (mPaused) {
            mPaused = false;
            mSessionId = UUID.randomUUID().toString();
        }
        mCallback.onUpdateSessionId();
    }

    public void internal_updatePSValue(String userId, boolean dps, String field, String mapKey, String type, String value, String writeOperation, String requestId) {
        // dps true gives the association "DPS" and false gives "PPS"; the field strings pass
        // through unchanged.
        mCallback.recordAnalyticsRequest(dps ? "DPS" : "PPS", field, mapKey, type, value, writeOperation, requestId);
    }

    public void forceInternalTargetedsAdsOff() {
        // Overrides whatever the flag held, so every later record carries targetedAds false.
        mTargetedAds = false;
    }

    public void disableInternalTargetedsAdsIfUnset() {
        // Changes only a flag that is still null, so a value set earlier is kept.
        if (mTargetedAds == null) {
            mTargetedAds = false;
        }
    }

    public void internal_firebaseUpdateUnderAgeUserStatus(boolean underAge) {
        mFirebaseUnderAge = underAge;
        updateFirebasePersonalizedAds();
    }

    public void internal_firebaseAllowPersonalizedAds(boolean allow) {
        mFirebaseAllowPersonalizedAds = allow;
        updateFirebasePersonalizedAds();
    }

    // Personalised ads are allowed only when allowed and the user is not under age.
    private void updateFirebasePersonalizedAds() {
        // Example: allow true and under age false gives "true"; allow true and under age true
        // gives "false".
        mFirebaseAnalytics.setUserProperty("allow_personalized_ads", String.valueOf(mFirebaseAllowPersonalizedAds && !mFirebaseUnderAge));
    }

    public void internal_logFirebaseEvent(String eventName, Map<String, Object> data) {
        Bundle params = new Bundle();
        // A null map logs the event with an empty bundle.
        if (data != null) {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                // Long and Integer go in as longs and other numbers as doubles; anything else,
                // Boolean and null included, is stored as its String.valueOf text, so null becomes
                // "null".
                if (value instanceof Long || value instanceof Integer) {
                    params.putLong(entry.getKey(), ((Number) value).longValue());
                } else if (value instanceof Number) {
                    params.putDouble(entry.getKey(), ((Number) value).doubleValue());
                } else {
                    params.putString(entry.getKey(), String.valueOf(value));
                }
            }
        }
        mFirebaseAnalytics.logEvent(eventName, params);
    }

    public void internal_logEvent(String name, String st1, String st2, String st3, Long value, Long level, Map<String, Object> data) {
        // The fixed slots go into args under short keys: st1 to st3, v for value and l for level;
        // null slots stay as null entries and come out as JSON null.
        record(name, data, "st1", st1, "st2", st2, "st3", st3, "v", value, "l", level);
    }

    public void internal_logCpuEvent(Map<String, Object> data) {
        // No args, only the caller's data.
        record("cpuEvent", data);
    }

    public void internal_crossPromoLink(String srcBundleId, String srcUserId) {
        // No data map; both ids go into args.
        record("crossPromoAccountLink", null, "srcBundleID", srcBundleId, "srcUserID", srcUserId);
    }

    public void logInAppPurchaseInUsd(double price, String sku, String missionId, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
        // Autoboxing keeps the price a Double and the counts Longs, so they reach the JSON as
        // numbers, not strings.
        record("inAppPurchaseInUSD", data, "price", price, "sku", sku, "missionID", missionId, "missionType", missionType, "missionTier", missionTier,
                "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds);
    }

    public void logTutorialStepCompleted(String stepName, long stepNumber, String tutorialName, long cumulativeSeconds, Map<String, Object> data) {
        record("tutorialStepCompleted", data, "stepName", stepName, "stepNumber", stepNumber, "tutorialName", tutorialName, "cumulativeSeconds", cumulativeSeconds);
    }

    public void logMissionStarted(String missionId, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
        record("missionStarted", data, "missionID", missionId, "missionType", missionType, "missionTier", missionTier,
                "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds);
    }

    public void logMissionCompleted(String missionId, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
        record("missionCompleted", data, "missionID", missionId, "missionType", missionType, "missionTier", missionTier,
                "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds);
    }

    public void logMissionFailed(String failureReason, String missionId, String missionType, String missionTier, long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
        record("missionFailed", data, "failure", failureReason, "missionID", missionId, "missionType", missionType, "missionTier", missionTier,
                "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds);
    }

    public void logCurrencySink(long amount, String currency, String item, String itemCategory, String missionId, String missionType, String missionTier,
                                long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
        record("currencySink", data, "amount", amount, "currency", currency, "item", item, "itemCategory", itemCategory,
                "missionID", missionId, "missionType", missionType, "missionTier", missionTier, "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds);
    }

    public void logCurrencySource(long amount, String currency, String source, String sourceType, String missionId, String missionType, String missionTier,
                                  long hc, long sc, long cumulativeSeconds, Map<String, Object> data) {
        record("currencySource", data, "amount", amount, "currency", currency, "source", source, "sourceType", sourceType,
                "missionID", missionId, "missionType", missionType, "missionTier", missionTier, "hc", hc, "sc", sc, "cumulativeSeconds", cumulativeSeconds);
    }

    /**
     * Writes one event record, with its arguments by name, its data and the current ids, session
     * and identities, as a JSON line to the Android log. The line stands in for the upload to the
     * game's analytics server, which is not here.
     */
    private void record(String name, Map<String, Object> data, Object... args) {
        // createMap reads args as alternating keys and values and drops an odd trailing element;
        // the event keys keep this order because the map is insertion-ordered.
        Map<String, Object> event = CollectionUtil.createMap("name", name, "args", CollectionUtil.createMap(args), "data", data,
                "analyticsDeviceID", mAnalyticsDeviceId, "revenueID", mRevId, "userID", mUserId, "androidID", mAndroidId,
                "sessionID", mSessionId, "appName", mAppName, "env", mEnvironment, "identities", mIdentities);
        // While the flag is null the key is left out entirely rather than written as null.
        if (mTargetedAds != null) {
            event.put("targetedAds", mTargetedAds);
        }
        try {
            // toJson walks the nested data, args and identities maps, and null values become JSON
            // null.
            Log.i(TAG, JsonUtil.toJson(event));
        } catch (JSONException e) {
            // A conversion failure is only logged: the event is dropped and the caller sees no
            // exception.
            Log.e(TAG, "Event " + name + " not recorded", e);
        }
    }
}
