/*
 * Builds an app-tracking object from a JSON config and returns a queuing wrapper at once, while
 * the real tracker is built on a background thread and attached to that wrapper. When the event
 * bus is connected and config updates are allowed, the build function and the local config JSON go
 * to the event bus config handler along with a timed config request. Otherwise the build starts
 * straight away from the passed config. The real tracker forwards to Singular and Firebase
 * children, or does nothing when the whole SDK is disabled. The Singular listener maps each
 * PrivacyStatus it receives onto the Singular SDK's tracking and data-sharing switches.
 */
package csdk.gluapptracking;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.singular.sdk.Singular;

import csdk.gluapptracking.eventbus.GluAppTrackingConfigEventHandler;
import csdk.gluapptracking.eventbus.GluAppTrackingEventHandler;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.impl.AppTrackingImpl;
import csdk.gluapptracking.impl.DummyAppTracking;
import csdk.gluapptracking.impl.GluFirebase;
import csdk.gluapptracking.impl.GluSingular;
import csdk.gluapptracking.impl.QueuingAppTracking;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/** Abstract Factory class for creating an AppTracking instance. */
public class GluAppTrackingFactory {

    private final YLogger mLog = YLoggerFactory.getLogger(GluAppTrackingFactory.class);
    /**
     * Always holds the application context, which doCreateAppTracking casts to Application.
     */
    private final Context mApplicationContext;

    public GluAppTrackingFactory(Context applicationContext) {
        // A null context fails here, before getApplicationContext would dereference it.
        Common.require(applicationContext != null, "context == null");
        this.mApplicationContext = applicationContext.getApplicationContext();

        YLoggers.sdkVersion(mLog, "GluAppTracking", "3.1.0-f4b4c66");
    }

    /**
     * Returns the wrapper without waiting for the real tracker; if the background build fails, the
     * wrapper is destroyed.
     */
    public IGluAppTracking createAppTracking(String config) {
        final QueuingAppTracking ret = new QueuingAppTracking();
        IAction2<String, String> initFn = new IAction2<String, String>() {
            @Override
            public void apply(final String jsonConfig, String source) {
                // The source is upper-cased with Locale.US so the log value does not change with
                // the device locale; a null source is logged as null.
                mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source", source != null ? source.toUpperCase(Locale.US) : null);
                // Parsing and building run on a new thread, so a JSON or build failure is thrown
                // there and never reaches the code that applied initFn.
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> config;
                        try {
                            config = JsonUtil.parseJsonObject(jsonConfig);
                        } catch (JSONException e) {
                            throw Common.propagate(e);
                        }
                        doCreateQueuingAppTracking(ret, config);
                    }
                }.start();
            }
        };

        Map<String, Object> configMap;
        String configJson;
        try {
            // Malformed input fails here, synchronously in the caller; re-serializing the parsed
            // map gives the JSON handed to the config handler.
            configMap = JsonUtil.parseJsonObject(config);
            configJson = JsonUtil.toJson(configMap);
        }
        catch (JSONException e) {
            throw Common.propagate(e);
        }

        boolean disabledConfigUpdate = ConfigUtil.getBoolean(configMap, "csdk.gluAppTracking.disabled.configUpdate", false);
        // Seconds are converted to milliseconds and truncated by the cast: the default 5.0 gives
        // 5000, and a setting of 2.5 gives 2500.
        long timeoutInMillis = (long) (ConfigUtil.getDouble(configMap, "csdk.gluAppTracking.configUpdate.timeoutInSec", 5.0) * 1000);
        GluEventBus eb = eventBus(configMap);
        // Both branches end in doCreateQueuingAppTracking on a background thread; only the event
        // bus branch routes through initFn, and the other uses the already parsed map directly.
        if (eb.isConnected() && !disabledConfigUpdate) {
            GluAppTrackingConfigEventHandler
                    .subscribe(eb, GluEventBus.GLOBAL_TOKEN, initFn, configJson)
                    .requestConfig(timeoutInMillis)
                    ;
        }
        else {
            mLog.d("CONFIG.RECONFIGURE", "sdk", "gluAppTracking", "source", "APP-NO-EB");
            new Thread() {
                @Override
                public void run() {
                    doCreateQueuingAppTracking(ret, configMap);
                }
            }.start();
        }

        return ret;
    }

    /**
     * Attaches the built tracker as the wrapper's delegate; if building throws, the wrapper is
     * destroyed first and the exception is rethrown on the current thread.
     */
    private void doCreateQueuingAppTracking(@NonNull QueuingAppTracking ret, @NonNull Map<String, Object> config) {
        try {
            ret.delegateTo(doCreateAppTracking(config));
        }
        catch (RuntimeException x) {
            ret.destroy();
            throw Common.propagate(x);
        }
    }

    private IGluAppTracking doCreateAppTracking(@NonNull Map<String, Object> config) {
        // The top-level disable flag short-circuits everything: no children, listeners or event
        // bus subscription are created.
        if (ConfigUtil.getBoolean(config, "csdk.disabled.gluAppTracking")) {
            YLoggers.sdkConfiguration(mLog, "gluAppTracking", "enabled", false);
            return new DummyAppTracking();
        }

        // Debug logging follows debug.all in the SDK section, with build.development passed as its
        // default.
        boolean debug = ConfigUtil.getBoolean(configSdk(config), "debug.all", ConfigUtil.getBoolean(config, "build.development"));
        boolean disableCustomPrivacy = ConfigUtil.getBoolean(configSdk(config), "disabled.customPrivacyFlags", false);

        //
        // By default, GDPR does not apply and we have no consent ...
        //
        boolean debugGdprApplies = ConfigUtil.getBoolean(configSdk(config), "debug.gdprApplies", false);
        boolean debugHasConsent = ConfigUtil.getBoolean(configSdk(config), "debug.hasConsent", false);
        // createSingular fills this list before it reaches AppTrackingImpl; when Singular is
        // disabled or unsupported, the list stays empty.
        List<IAction1<PrivacyStatus>> listeners = new ArrayList<>();
        // The starting status takes GDPR applicability and consent from the debug flags and sets
        // CCPA, CCPA opt-out and under-age to false.
        PrivacyStatus initStatus = new PrivacyStatus(debugGdprApplies, debugHasConsent, false, false, false);

        GluEventBus eventBus = eventBus(config);
        IGluAppTracking singular = createSingular(mApplicationContext, config, debug, initStatus, listeners, eventBus);
        IGluAppTracking firebase = createFirebase(config);

        // Create one central instance of AppTracking to do the forwarding
        Map<String, IGluAppTracking> children = Common.createMap();
        // Only non-null children are registered, under the keys singular and firebase.
        putIfNotNull(children, "singular", singular);
        putIfNotNull(children, "firebase", firebase);

        AppTrackingImpl ret = new AppTrackingImpl((Application) mApplicationContext, children, listeners, disableCustomPrivacy);

        // The forwarding tracker is subscribed to the chosen bus under the global token, and the
        // resulting subscription is passed to init.
        ret.init(GluAppTrackingEventHandler.subscribe(eventBus, GluEventBus.GLOBAL_TOKEN, ret));

        return ret;
    }

    private static GluEventBus eventBus(Map<String, Object> config) {
        // The disable flag selects the DISCONNECTED bus, which callers check with isConnected;
        // otherwise the SHARED bus is used.
        return ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.eventBus", false) ? GluEventBus.DISCONNECTED : GluEventBus.SHARED;
    }

    private static Map<String, Object> configSdk(Map<String, Object> config) {
        return ConfigUtil.getMap(config, "csdk.gluAppTracking");
    }

    private static Map<String, Object> configDisabled(Map<String, Object> config) {
        // Per-child disable flags, such as singular, are read from a disabled map inside the SDK
        // section.
        return ConfigUtil.getMap(configSdk(config), "disabled");
    }

    private static void putIfNotNull(Map<String, IGluAppTracking> map, String key, IGluAppTracking value) {
        if (value != null) map.put(key, value);
    }

    private IGluAppTracking createFirebase(Map<String, Object> config) {
        List<Object> exclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.firebase.eventExclusionList");
        return new GluFirebase(exclusionList);
    }

    private IGluAppTracking createSingular(Context context, Map<String, Object> config, boolean debug, PrivacyStatus initStatus,
                                           @NonNull List<IAction1<PrivacyStatus>> listeners, GluEventBus gluEventBus) {
        Map<String, Object> disabledConfig = configDisabled(config);
        boolean isApiLevelSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        boolean sendRevID = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.singular.sendRevID", true);
        String singularApiKey = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiKey");
        String singularApiSecret = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.apiSecret");
        String singularNotificationService = ConfigUtil.getString(config, "csdk.gluAppTracking.singular.notificationService");
        // Ad revenue tracking is off by default because the disable flag defaults to true; it is
        // on only when disabled.trackAdRevenue is set to false.
        boolean trackAdRevenue = ! ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.trackAdRevenue", true);
        // Under-age tracking stays disabled unless the config sets this flag to false.
        final boolean disableUnderAgeTracking = ConfigUtil.getBoolean(config, "csdk.gluAppTracking.disabled.underAgeTracking", true);
        List<Object> eventExclusionList = ConfigUtil.getList(config, "csdk.gluAppTracking.singular.eventExclusionList");

        // The disable flag and the API level check both return a do-nothing tracker before
        // credentials are validated, so a disabled Singular needs no key or secret.
        if (ConfigUtil.getBoolean(disabledConfig, "singular")) {
            YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", false);
            return new DummyAppTracking();
        }

        // Devices below API level 14, ICE_CREAM_SANDWICH, get a do-nothing tracker instead of
        // Singular.
        if (!isApiLevelSupported) {
            YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", false, "DISABLE", "API", "v", Build.VERSION.SDK_INT);
            return new DummyAppTracking();
        }

        // TextUtils.isEmpty is true for both null and empty strings, so a missing or blank key,
        // secret or notification service throws IllegalArgumentException.
        if (TextUtils.isEmpty(singularApiKey))
            throw new IllegalArgumentException("Singular API key is null or empty.");
        if (TextUtils.isEmpty(singularApiSecret))
            throw new IllegalArgumentException("Singular API secret is null or empty.");
        if (TextUtils.isEmpty(singularNotificationService))
            throw new IllegalArgumentException("Notification service is null or empty.");

        GluSingular ret = new GluSingular(context, singularApiKey, singularApiSecret, debug, sendRevID, singularNotificationService, eventExclusionList, trackAdRevenue);

        YLoggers.sdkConfiguration(mLog, "singular", "l", "gluAppTracking", "enabled", true);
        // The listener captures debug and disableUnderAgeTracking and applies each status to the
        // Singular SDK's global switches.
        listeners.add(new IAction1<PrivacyStatus>() {
            @Override
            public void apply(PrivacyStatus privacyStatus) {
                //
                // First check if user is under age and if we should not track under age - stop tracking.
                // Then, check if we can resume tracking in case of an age change.
                //
                if (disableUnderAgeTracking && privacyStatus.underAgeUser) {
                    // An under-age user with under-age tracking disabled stops all tracking; any
                    // other status resumes tracking that was stopped, so a later age change undoes
                    // the stop.
                    Singular.stopAllTracking();
                } else if (Singular.isAllTrackingStopped()) {
                    Singular.resumeAllTracking();
                }

                //
                // Apply the new GDPR status.
                //
                if (privacyStatus.gdprApplies) {
                    // Data sharing is limited exactly when GDPR applies without consent; when GDPR
                    // does not apply, neither call is made.
                    Singular.limitDataSharing(!privacyStatus.hasConsent);

                    if (privacyStatus.hasConsent)
                        Singular.trackingOptIn();
                }

                if (debug) {
                    mLog.d("SINGULAR.PRIVACY.GDPR", null, null, "gdprApplies", privacyStatus.gdprApplies);
                    mLog.d("SINGULAR.PRIVACY.GDPR", null, null, "limitDataSharing", Singular.getLimitDataSharing());
                }

                //
                // Apply the new CCPA status.
                //
                // NOTE Singular Documentation is clear:
                // <quote>Note: It’s not necessary to call stopAllTracking() for CCPA compliance, as limitDataSharing(true) accomplishes the same goal for U.S. CCPA users.</quote>
                //
                if (privacyStatus.ccpaApplies) {
                    // limitDataSharing follows ccpaOptOut here and runs after the GDPR call, so it
                    // decides the final value: GDPR with consent sets false, then a CCPA opt-out
                    // sets true.
                    if (privacyStatus.ccpaOptOut) {
                        Singular.limitDataSharing(true);
                    }
                    else {
                        Singular.limitDataSharing(false);
                    }
                }

                if (debug) {
                    mLog.d("SINGULAR.PRIVACY.CCPA", null, null, "ccpaApplies", privacyStatus.ccpaApplies);
                    mLog.d("SINGULAR.PRIVACY.CCPA", null, null, "limitDataSharing", Singular.getLimitDataSharing());
                }
            }
        });

        // Ad revenue events from the bus are handled only when ad revenue tracking is on and the
        // bus is connected.
        if (trackAdRevenue && gluEventBus.isConnected())
            ret.handleAdRevenueEvents(gluEventBus);

        return ret;
    }
}
