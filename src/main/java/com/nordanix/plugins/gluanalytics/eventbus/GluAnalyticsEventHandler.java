/*
 * Connects an Analytics instance to a GluEventBus in both directions. Action messages on three
 * subscribed channels arrive in handleEvent, which reads the parameters from the event data
 * through ConfigUtil and calls Analytics or AnalyticsHelper. IAnalyticsCallback callbacks go the
 * other way and become published events, most of them on the ".evt" channel. The token that
 * subscribe stores is used for nearly every publish and for the final unsubscribe, so an instance
 * is meant to be built through subscribe. Several identifiers are also written to StringStore as
 * they are published, and the session ID is republished only when it changes.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.AnalyticsHelper;
import com.nordanix.plugins.gluanalytics.IAnalyticsCallback;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * IEventHandler implementation for interfacing with a GluEventBus. The
 * IEventHandler is used to publish state/updates to a GluEventBus and to
 * subscribe to action messages sent over it.
 *
 * GluAnalyticsEventHandler will also publish channel messages to
 * '#csdk.gluAnalytics.evt/eventName' for important state updates, eg
 * analyticsDeviceID.
 */

public class GluAnalyticsEventHandler implements GluEventBus.IEventHandler, IAnalyticsCallback {

    /**
     * Global channel; handleEvent acts only on its "setUserID" action and silently ignores any
     * other action here.
     */
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    /**
     * Lifecycle channel; only "resume", "pause" and "destroy" are acted on, and other actions are
     * ignored without error.
     */
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";

    private final GluEventBus mEventBus;
    private final Analytics mAnalytics;

    /**
     * Last session ID sent by publishSessionId. It starts as "" so that the first non-empty ID
     * seen by onUpdateSessionId is always published.
     */
    private String mPreviousSessionID;

    /**
     * Inbound action channel for this SDK; unlike the other two channels, an unknown action here
     * throws.
     */
    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    /**
     * Outbound channel that carries most of the state updates this handler publishes.
     */
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAnalytics.evt";
    /**
     * Handler id passed to subscribe; it evaluates to "@#csdk.gluAnalytics".
     */
    private static final String ID_HANDLER = "@" + CHANNEL_SDK;

    /**
     * Subscription token returned by GluEventBus.subscribe. It stays null until the static
     * subscribe method assigns it, and it is used as the sender for publishes and for unsubscribe.
     */
    private Object mToken;

    /**
     * The constructor does not subscribe and leaves mToken unset; the static subscribe method does
     * both steps.
     */
    public GluAnalyticsEventHandler(GluEventBus eventBus, Analytics analytics) {
        mEventBus = eventBus;
        mAnalytics = analytics;
        mPreviousSessionID = "";
    }

    /**
     * Create a new instance of GluAnalyticsEventHandler and subscribe it to a
     * GluEventBus, listening for channel messages on '#csdk.gluAnalytics',
     * '#eb.lifecycle' and '#sdk'.
     *
     * @param eventBus the event bus to subscribe to
     * @param id the id to attach to this handler
     * @param analytics the Analytics instance to control
     * @return the newly-created, subscribed instance
     */
    public static GluAnalyticsEventHandler subscribe(GluEventBus eventBus, Object id, Analytics analytics) {
        GluAnalyticsEventHandler handler = new GluAnalyticsEventHandler(eventBus, analytics);
        // The token is stored on the new handler so that later publish and unsubscribe calls
        // identify this subscription.
        handler.mToken = eventBus.subscribe(id, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE, CHANNEL_GLOBAL_SDK), handler);
        return handler;
    }

    // Implements IAnalyticsCallback
    @Override
    public void onInit(String analyticsDeviceId, String analyticsSource, String revenueId, String gaid, String android_id, String appSetId, String revSDKVersion) {
        // The "initialized" event goes to "#sdk.evt", not to CHANNEL_SDK_EVT. Name and version are
        // fixed strings, and RevSDKVersion comes from the caller.
        Map<String, Object> props = CollectionUtil.createMap();
        props.put("name", "GluAnalytics");
        props.put("version", "6.1.0-e78b689");
        props.put("RevSDKVersion", revSDKVersion);
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "initialized", null, props));
        // After the initialized event, each identifier is published in a fixed order: device ID
        // with its source, revenue ID, GAID, Android ID, then app set ID.
        publishAnalyticsDeviceId(analyticsDeviceId, analyticsSource);
        publishRevenueId(revenueId);
        publishGAID(gaid);
        publishAndroidId(android_id);
        publishAppSetId(appSetId);
    }

    // Implements IAnalyticsCallback
    @Override
    public void onDestroy() {
        // The "destroyed" event is published before unsubscribe because that publish still needs
        // the live token.
        Map<String, Object> props = CollectionUtil.createMap();
        props.put("name", "GluAnalytics");
        mEventBus.publish(mToken, new GluEventBus.Event("#sdk.evt", "destroyed", null, props));
        mEventBus.unsubscribe(mToken);
    }

    // Implements IAnalyticsCallback
    @Override
    public void onUserIdChanged(String userId, String revId) {
        // Reports both the user ID and the rev ID together in one "userIDChanged" event.
        Map<String, Object> props = CollectionUtil.createMap();
        props.put("userID", userId);
        props.put("revID", revId);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "userIDChanged", null, props));
    }

    @Override
    public void recordAnalyticsRequest(String association, String fieldName, String mapKeyName, String fieldType, String fieldValue, String writeOperation, String requestId) {
        // Echoes a profile write on the event channel. The keys differ from the inbound update
        // actions: "fieldName"/"fieldValue"/"writeOperation" here correspond to
        // "field"/"val"/"agg" in handleEvent.
        Map<String, Object> props = CollectionUtil.createMap();
        props.put("association", association);
        props.put("fieldName", fieldName);
        props.put("fieldType", fieldType);
        props.put("fieldValue", fieldValue);
        props.put("mapKeyName", mapKeyName);
        props.put("writeOperation", writeOperation);
        props.put("requestId", requestId);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "recordAnalyticsRequest", null, props));
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object id, String listenerChannel, GluEventBus.Event event) {
        // The same data map is read by every case below. Missing keys fall back to ConfigUtil's
        // defaults unless a case passes its own default.
        Map<String, Object> data = event.data;
        // Constant-first equals, so an event with a null channel matches no branch and is ignored.
        if (CHANNEL_SDK.equals(event.channel)) {
            // event.action must be non-null here, because a switch on a null String throws
            // NullPointerException.
            switch (event.action) {
                case "destroy":
                    mAnalytics.destroy();
                    break;
                case "logEvent":
                    // Short keys: "n" is the name, "st1" to "st3" are strings, "v" and "l" are
                    // nullable longs that default to null, and "data" is an extra map.
                    mAnalytics.internal_logEvent(ConfigUtil.getString(data, "n"), ConfigUtil.getString(data, "st1"), ConfigUtil.getString(data, "st2"),
                            ConfigUtil.getString(data, "st3"), ConfigUtil.getNullableLong(data, "v", null), ConfigUtil.getNullableLong(data, "l", null),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logCpuEvent":
                    mAnalytics.internal_logCpuEvent(data);
                    break;
                case "setUserID":
                    setUserIdentifier(data);
                    break;
                case "getAnalyticsDeviceID":
                    // A device ID requested over the bus is republished with a null source; onInit
                    // is the path that passes a real source.
                    publishAnalyticsDeviceId(mAnalytics.getAnalyticsDeviceIdentifier(), null);
                    break;
                case "getRevenueID":
                    publishRevenueId(mAnalytics.getRevenueIdentifier());
                    break;
                case "getSessionID":
                    publishSessionId(mAnalytics.getSessionIdentifier());
                    break;
                case "getConfig":
                    String appName = mAnalytics.getAnalyticsApplicationName();
                    String env = mAnalytics.getAnalyticsEnvironment();
                    Map<String, Object> props = CollectionUtil.createMap("appName", appName, "env", env);
                    // Replies using the id supplied by the bus for this delivery rather than
                    // mToken, then caches app name and environment in StringStore after
                    // publishing.
                    eventBus.publish(id, new GluEventBus.Event(CHANNEL_SDK_EVT, "config", null, props));
                    StringStore.set(StringStore.Key.ANALYTICS_APP_NAME, appName);
                    StringStore.set(StringStore.Key.ANALYTICS_ENV, env);
                    break;
                case "logInAppPurchaseInUSD":
                    mAnalytics.logInAppPurchaseInUsd(ConfigUtil.getDouble(data, "price"), ConfigUtil.getString(data, "sku"), ConfigUtil.getString(data, "missionID"),
                            ConfigUtil.getString(data, "missionType"), ConfigUtil.getString(data, "missionTier"), ConfigUtil.getLong(data, "hc"),
                            ConfigUtil.getLong(data, "sc"), ConfigUtil.getLong(data, "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logInAppPurchaseEvent":
                    AnalyticsHelper.logInAppPurchaseEvent(
                        mAnalytics,
                        ConfigUtil.getString(data, "name"),
                        ConfigUtil.getMap(data, "event"));
                    break;
                case "logTutorialStepCompleted":
                    // The third argument is always null here; no key in the event data feeds it.
                    mAnalytics.logTutorialStepCompleted(ConfigUtil.getString(data, "stepName"), ConfigUtil.getLong(data, "stepNumber"), null,
                            ConfigUtil.getLong(data, "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logMissionStarted":
                    mAnalytics.logMissionStarted(ConfigUtil.getString(data, "missionID"), ConfigUtil.getString(data, "missionType"), ConfigUtil.getString(data,
                            "missionTier"), ConfigUtil.getLong(data, "hc"), ConfigUtil.getLong(data, "sc"), ConfigUtil.getLong(data, "cumulativeSeconds"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "logMissionFinished":
                    // A non-empty "failure" value selects logMissionFailed with that reason. A
                    // missing or empty value, for example "", selects logMissionCompleted with the
                    // same remaining fields.
                    String failureReason = ConfigUtil.getString(data, "failure");
                    if (!TextUtils.isEmpty(failureReason)) {
                        mAnalytics.logMissionFailed(failureReason, ConfigUtil.getString(data, "missionID"), ConfigUtil.getString(data, "missionType"),
                                ConfigUtil.getString(data, "missionTier"), ConfigUtil.getLong(data, "hc"), ConfigUtil.getLong(data, "sc"),
                                ConfigUtil.getLong(data, "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    } else {
                        mAnalytics.logMissionCompleted(ConfigUtil.getString(data, "missionID"), ConfigUtil.getString(data, "missionType"),
                                ConfigUtil.getString(data, "missionTier"), ConfigUtil.getLong(data, "hc"), ConfigUtil.getLong(data, "sc"),
                                ConfigUtil.getLong(data, "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    }
                    break;
                case "logCurrencySink":
                    mAnalytics.logCurrencySink(ConfigUtil.getLong(data, "amount"), ConfigUtil.getString(data, "currency"), ConfigUtil.getString(data, "item"),
                            ConfigUtil.getString(data, "itemCategory"), ConfigUtil.getString(data, "missionID"), ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"), ConfigUtil.getLong(data, "hc"), ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logCurrencySource":
                    mAnalytics.logCurrencySource(ConfigUtil.getLong(data, "amount"), ConfigUtil.getString(data, "currency"), ConfigUtil.getString(data, "source"),
                            ConfigUtil.getString(data, "sourceType"), ConfigUtil.getString(data, "missionID"), ConfigUtil.getString(data, "missionType"),
                            ConfigUtil.getString(data, "missionTier"), ConfigUtil.getLong(data, "hc"), ConfigUtil.getLong(data, "sc"),
                            ConfigUtil.getLong(data, "cumulativeSeconds"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementLoaded":
                    // "success" defaults to true when the key is absent, so a load is counted as
                    // successful unless the sender says otherwise.
                    AnalyticsHelper.logAdvertisementLoaded(mAnalytics, ConfigUtil.getString(data, "game_placement"), ConfigUtil.getString(data, "network"),
                            ConfigUtil.getBoolean(data, "success", true), ConfigUtil.getString(data, "ad_type"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementShown":
                    AnalyticsHelper.logAdvertisementShown(mAnalytics, ConfigUtil.getString(data, "game_placement"), ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "ad_type"), ConfigUtil.getDouble(data, "pub_rev"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementClicked":
                    AnalyticsHelper.logAdvertisementClicked(mAnalytics, ConfigUtil.getString(data, "game_placement"), ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "ad_type"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementDismissed":
                    AnalyticsHelper.logAdvertisementDismissed(mAnalytics, ConfigUtil.getString(data, "game_placement"), ConfigUtil.getString(data, "network"),
                            ConfigUtil.getString(data, "ad_type"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logAdvertisementOpportunity":
                    // "missed" is read with no explicit default, so its absent value is whatever
                    // ConfigUtil.getBoolean returns.
                    AnalyticsHelper.logAdvertisementOpportunity(mAnalytics, ConfigUtil.getString(data, "game_placement"), ConfigUtil.getString(data, "reward_item"),
                            ConfigUtil.getLong(data, "reward_amount"), ConfigUtil.getBoolean(data, "missed"), ConfigUtil.getMap(data, "data"));
                    break;
                case "updateDPSValue":
                case "updatePPSValue":
                    // Both actions share this code; dps is true only for "updateDPSValue". For
                    // example, "updatePPSValue" with field "level" passes dps=false and the same
                    // field.
                    boolean dps = event.action.equals("updateDPSValue");
                    String field = ConfigUtil.getString(data, "field");
                    String mapKey = ConfigUtil.getString(data, "mapKey");
                    String type = ConfigUtil.getString(data, "type");
                    String value = ConfigUtil.getString(data, "val");
                    String writeOperation = ConfigUtil.getString(data, "agg");
                    String requestId = ConfigUtil.getString(data, "requestId");
                    String userID = ConfigUtil.getString(data, "userID");
                    // Inbound keys map to arguments as "val" to value, "agg" to writeOperation,
                    // and "type" to the field type; "userID" comes first in the call.
                    mAnalytics.internal_updatePSValue(userID, dps, field, mapKey, type, value, writeOperation, requestId);
                    break;
                case "addIdentity":
                    String idKey = ConfigUtil.getString(data, "idKey");
                    String idValue = ConfigUtil.getString(data, "idValue");
                    mAnalytics.internal_addGluIdentity(idKey, idValue);
                    break;
                case "crossPromoAccountLink":
                    String srcBundleID = ConfigUtil.getString(data, "srcBundleID");
                    String srcUserID = ConfigUtil.getString(data, "srcUserID");
                    mAnalytics.internal_crossPromoLink(srcBundleID, srcUserID);
                    break;
                case "setRevID":
                    String revID = ConfigUtil.getString(data, "revID");
                    String initialPlatform = ConfigUtil.getString(data, "initialPlatform");
                    // "synced" defaults to true when absent; "revID" and "initialPlatform" have no
                    // explicit defaults.
                    boolean synced = ConfigUtil.getBoolean(data, "synced", true);
                    mAnalytics.internal_setRevID(revID, initialPlatform, synced);
                    break;
                case "logFirebaseEvent":
                    String eventName = ConfigUtil.getString(data, "eventName");
                    // The whole data map, including the "eventName" entry, is forwarded as the
                    // event parameters.
                    mAnalytics.internal_logFirebaseEvent(eventName, data);
                    break;
                case "updateFirebaseAdsConsentStatus":
                    boolean gdprApplies = ConfigUtil.getBoolean(data,"gdprApplies");
                    boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent");
                    // Only "underAgeUser" has an explicit default (false). "gdprApplies" and
                    // "hasConsent" use ConfigUtil's plain getBoolean.
                    boolean underAgeGdpr = ConfigUtil.getBoolean(data, "underAgeUser", false);

                    // Personalized ads are allowed unless GDPR applies without consent
                    boolean gdprStatus = true;
                    // Worked cases: gdprApplies=false gives true regardless of consent;
                    // gdprApplies=true with hasConsent=false gives false; gdprApplies=true with
                    // hasConsent=true gives true.
                    if(gdprApplies) {
                        gdprStatus = hasConsent;
                    }

                    // The under-age status is applied before the personalized-ads flag, on every
                    // call, even when nothing changed.
                    mAnalytics.internal_firebaseUpdateUnderAgeUserStatus(underAgeGdpr);
                    mAnalytics.internal_firebaseAllowPersonalizedAds(gdprStatus);
                    break;
                case "logCrossPromoBlocked":
                    // Blocked uses the keys "placement" and "extra", while Shown and Clicked below
                    // read "placementName" and "data".
                    String placementName = ConfigUtil.getString(data, "placement");
                    String adType = ConfigUtil.getString(data, "adType");
                    AnalyticsHelper.logCrossPromoBlocked(mAnalytics, placementName, adType, ConfigUtil.getMap(data, "extra"));
                    break;
                case "logCrossPromoShown":
                    AnalyticsHelper.logCrossPromoShown(mAnalytics, ConfigUtil.getString(data, "placementName"), ConfigUtil.getMap(data, "data"));
                    break;
                case "logCrossPromoClicked":
                    AnalyticsHelper.logCrossPromoClicked(mAnalytics, ConfigUtil.getString(data, "placementName"), ConfigUtil.getMap(data, "data"));
                    break;
                case "setUserConsentAttributes":
                    // The flags are compared as strings, so only the exact value "true" counts. A
                    // missing key defaults to "false", and "TRUE" or "1" also count as false.
                    boolean teenOrOlder = ConfigUtil.getString(data, "teen", "false").equals("true");
                    boolean determinedUnderAge = ConfigUtil.getString(data, "underAge", "false").equals("true");
                    boolean determinedGdpr = ConfigUtil.getString(data, "gdpr", "false").equals("true");

                    // The two checks are independent. With underAge, teen and gdpr all "true",
                    // both the forced-off call and the if-unset call run, in that order.
                    if(determinedUnderAge) {
                        mAnalytics.forceInternalTargetedsAdsOff();
                    }
                    if(teenOrOlder && determinedGdpr) {
                        mAnalytics.disableInternalTargetedsAdsIfUnset();
                    }
                    break;
                default:
                    // Any action on CHANNEL_SDK not listed above throws to the bus instead of
                    // being ignored.
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE.equals(event.channel)) {
            switch (event.action) {
                case "resume":
                    mAnalytics.onResume();
                    break;
                case "pause":
                    mAnalytics.onPause();
                    break;
                // Lifecycle "destroy" has the same effect as the SDK-channel "destroy" action.
                case "destroy":
                    mAnalytics.destroy();
                    break;
            }
        } else if (CHANNEL_GLOBAL_SDK.equals(event.channel)) {
            switch (event.action) {
                case "setUserID":
                    // Same handling as the SDK-channel "setUserID", so either channel can set the
                    // user ID.
                    setUserIdentifier(data);
                    break;
            }
        }
    }

    private void publishAnalyticsDeviceId(String analyticsDeviceID, String analyticsSource) {
        Map<String, Object> props = CollectionUtil.createMap();
        // The id and source entries are added only through putIfNotEmpty, so they may be absent
        // from the event.
        CollectionUtil.putIfNotEmpty(props, "id", analyticsDeviceID);
        CollectionUtil.putIfNotEmpty(props, "source", analyticsSource);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "analyticsDeviceID", null, props));
        // StringStore receives the raw device ID even if it was left out of the published props.
        StringStore.set(StringStore.Key.ANALYTICS_ID, analyticsDeviceID);
    }

    private void publishRevenueId(String revenueID) {
        // singletonMap gives an immutable one-entry map, and it accepts a null revenueID as the
        // value.
        Map<String, Object> props = Collections.singletonMap("id", revenueID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "revenueID", null, props));
        // Revenue ID is stored after publishing. GAID, Android ID and app set ID below are
        // published only and not stored.
        StringStore.set(StringStore.Key.REV_ID, revenueID);
    }

    private void publishGAID(String GAID) {
        Map<String, Object> props = Collections.singletonMap("id", GAID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "advertisingID", null, props));
    }

    private void publishAndroidId(String android_id) {
        Map<String, Object> props = Collections.singletonMap("id", android_id);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "androidID", null, props));
    }

    private void publishAppSetId(String appSetId) {
        Map<String, Object> props = Collections.singletonMap("id", appSetId);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "appSetId", null, props));
    }

    /**
     * Publishing the session ID also stores it and records it as the last one sent. This happens
     * on the "getSessionID" path as well, so a later onUpdateSessionId with the same ID publishes
     * nothing.
     */
    private void publishSessionId(String sessionID) {
        Map<String, Object> props = Collections.singletonMap("id", sessionID);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "sessionID", null, props));
        StringStore.set(StringStore.Key.SESSION_ID, sessionID);
        mPreviousSessionID = sessionID;
    }

    @Override
    public void onUpdateSessionId() {
        String sessionID = mAnalytics.getSessionIdentifier();
        // Example: the previous ID is "" and the current one is "abc", so it publishes. A second
        // call with "abc" is skipped, and a null or "" ID is never published by this path.
        if (sessionID != null && sessionID.length() > 0 && !sessionID.equals(mPreviousSessionID)) {
            publishSessionId(mAnalytics.getSessionIdentifier());
        }
    }

    @Override
    public void setPushToken(String pushToken) {
        // The push token is published as given, with no check for null or empty.
        publishPushToken(pushToken);
    }



    /**
     * Sets the user identifier from the 'id' entry of the event data.
     */
    private void setUserIdentifier(Map<String, Object> data) {
        // The user ID comes from the "id" key on both the SDK and the global channel.
        String userId = ConfigUtil.getString(data, "id");
        mAnalytics.setUserIdentifier(userId);
    }

    private void publishPushToken(String pushToken) {
        // A mutable map is used here, and the action name is "publishPushToken" on the event
        // channel.
        Map<String, Object> props = CollectionUtil.createMap();
        props.put("pushToken", pushToken);
        mEventBus.publish(mToken, new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, props));
    }




}
