/*
 * Bridges the app-tracking plugin and the event bus in both directions. handleEvent dispatches
 * commands on the SDK channel and lifecycle events on the lifecycle channel to IGluAppTracking
 * methods, reading their arguments from the event's data map. In the other direction, the
 * IAppTrackingInternalCallback methods wrap their arguments into events and publish them with the
 * token obtained at subscribe. onDestroy announces teardown and then drops the subscription.
 */
package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GluAppTrackingEventHandler
    implements GluEventBus.IEventHandler, IAppTrackingInternalCallback {
    private final GluEventBus mEventBus;
    private final IGluAppTracking mAppTracking;
    private Object mToken;

    private GluAppTrackingEventHandler(GluEventBus eb, IGluAppTracking plugin) {
        mEventBus = eb;
        mAppTracking = plugin;
    }

    public static GluAppTrackingEventHandler subscribe(GluEventBus eb, Object token, IGluAppTracking plugin) {
        GluAppTrackingEventHandler handler = new GluAppTrackingEventHandler(eb, plugin);
        List<String> channels = Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT);
        // One token covers both channels, and every later publish and the final unsubscribe reuse
        // it.
        handler.mToken = eb.subscribe(token, ID_HANDLER, channels, handler);
        return handler;
    }

    @Override
    public void onInit(String version) {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        data.put("version", version);
        // Announces on the general "#sdk.evt" channel, not this plugin's own event channel, with
        // name and version in the data.
        GluEventBus.Event e = new GluEventBus.Event("#sdk.evt", "initialized", null, data);
        mEventBus.publish(mToken, e);
    }

    @Override
    public void onDestroy() {
        Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        // Publishes while the token is still subscribed, and only then releases it.
        GluEventBus.Event e = new GluEventBus.Event("#sdk.evt", "destroyed", null, data);
        mEventBus.publish(mToken, e);

        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(GluEventBus eb, Object token, String id, GluEventBus.Event e) {
        Map<String, Object> data = e.data;
        if (CHANNEL_SDK.equals(e.channel)) {
            // Any action not listed here on the SDK channel throws UnsupportedOperationException
            // back to the bus, while unknown lifecycle actions are silently ignored.
            switch (e.action) {
                case "destroy":
                    mAppTracking.destroy(); break;
                case "trackRevenueInUSD":
                    mAppTracking.trackRevenueInUsd(
                    ConfigUtil.getString(data, "sku"),
                        ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "updateGDPRConsentStatus":
                    // Each of the five privacy flags is read with false as its fallback value.
                    Boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
                    Boolean hasConsent = ConfigUtil.getBoolean(data, "hasConsent", false);
                    Boolean ccpaApplies = ConfigUtil.getBoolean(data, "ccpaApplies", false);
                    Boolean ccpaOptOut = ConfigUtil.getBoolean(data, "ccpaOptOut", false);
                    Boolean underAgeUser = ConfigUtil.getBoolean(data, "underAgeUser", false);
                    mAppTracking.internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, hasConsent,ccpaApplies,ccpaOptOut,underAgeUser));
                    break;
                case "logEvent":
                    mAppTracking.logEvent(ConfigUtil.getString(data, "name"));
                    break;
                case "logAdRevenueInUSD":
                    mAppTracking.internal_logAdRevenueInUSD(
                    ConfigUtil.getDouble(data, "rev"));
                    break;
                case "singularAdRevenueReport":
                    // The received event object itself is retagged and republished on the singular
                    // channel with action, sender and data unchanged, so the event the caller
                    // passed in is modified too.
                    e.channel = CHANNEL_SINGULAR_EVT;
                    mEventBus.publish(mToken, e);
                    break;
                // Listed so the request does not reach the throwing default; it takes no action
                // here.
                case "getAppTrackingDeviceID":
                    break;
                case "setRevID":
                    mAppTracking.internal_SetRevID(ConfigUtil.getString(data, "revID"));
                    break;
                case "setPushToken":
                    mAppTracking.setPushToken(ConfigUtil.getString(data, "val"));
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE_EVT.equals(e.channel)) {
            // A "destroy" on either channel calls the same plugin destroy.
            switch (e.action) {
                case "pause":
                    mAppTracking.onPause();
                    break;
                case "resume":
                    mAppTracking.onResume();
                    break;
                case "destroy":
                    mAppTracking.destroy();
                    break;
            }
        }
    }

    @Override
    public void publishFirebaseEvent(String eventName, Map<String, Object> data) {
        Map<String, Object> params = Common.createMap();
        params.put("eventName", eventName);
        // eventName is inserted first, so a data entry also named "eventName" replaces it; e.g.
        // eventName "a" with data {eventName: "b"} publishes "b". Null data sends just the name.
        if (data != null) {
            params.putAll(data);
        }

        GluEventBus.Event e = new GluEventBus.Event(CHANNEL_SDK_EVT, "logFirebaseEvent", null, params);
        mEventBus.publish(mToken, e);
    }

    @Override
    public void publishPushToken(String token) {
        Map<String, Object> data = Common.createMap();
        data.put("pushToken", token);
        GluEventBus.Event e = new GluEventBus.Event(CHANNEL_SDK_EVT, "publishPushToken", null, data);
        mEventBus.publish(mToken, e);
    }

    private static final String ID_HANDLER = "@csdk.gluAppTracking";
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAppTracking.evt";
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";
}
