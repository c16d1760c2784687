/*
 * Checks the app-tracking SDK end to end under Robolectric. It covers how the tracker is built
 * from its JSON config, which events, revenue and identity reach the Singular and Firebase sides,
 * and how privacy flags and bus commands change what is sent. Singular's activity is read as log
 * lines under its tag with findLog or awaitLog, and Firebase calls as logFirebaseEvent messages
 * caught by the recorder. Each test makes its own tracker, usually through start(). tearDown
 * destroys that tracker, unsubscribes the recorder and resets Singular's static tracking and
 * data-sharing settings so that one test's settings do not carry into the next.
 */
package csdk.gluapptracking;

import static csdk.gluapptracking.BusRecorder.awaitLog;
import static csdk.gluapptracking.BusRecorder.findLog;
import static csdk.gluapptracking.BusRecorder.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.singular.sdk.Singular;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction2;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GluAppTrackingTest {
    /**
     * Channel the tracker takes commands on; its replies are caught on this name with ".evt" added
     * and on "#sdk.evt".
     */
    private static final String SDK = "#csdk.gluAppTracking";

    private BusRecorder mRecorder;
    private IGluAppTracking mTracking;

    @Before
    public void setUp() {
        // The recorder is subscribed before any tracker exists, so configRequested and initialized
        // sent during creation are recorded.
        mRecorder = new BusRecorder("#sdk.evt", "#csdk.gluAppTracking.evt");
    }

    @After
    public void tearDown() {
        if (mTracking != null) {
            mTracking.destroy();
        }
        mRecorder.close();
        // Singular's settings are changed through static calls, so they are reset here instead of
        // being left for the next test.
        Singular.resumeAllTracking();
        Singular.limitDataSharing(false);
    }

    private static String config(String more) {
        // Builds a config holding Singular's key, secret and push service. more is spliced in
        // after the singular object, so it must start with a comma. Tests pass keys both dotted,
        // as "disabled.configUpdate", and nested, as a "disabled" object.
        return "{\"csdk.gluAppTracking\": {\"singular\": {\"apiKey\": \"key-1\", \"apiSecret\": \"secret-1\", \"notificationService\": \"FCM\"}" + more + "}}";
    }

    private static GluAppTrackingFactory factory() {
        return new GluAppTrackingFactory(RuntimeEnvironment.getApplication());
    }

    /** A tracker built at once from the app's config, once Singular has announced it. */
    private IGluAppTracking start(String config) {
        mTracking = factory().createAppTracking(config);
        // Waits up to five seconds for initialized, so that calls made after start() go to a built
        // tracker.
        mRecorder.await("initialized");
        return mTracking;
    }

    private IGluAppTracking start() {
        // Turning off the config update makes the tracker build from this config at once instead
        // of first asking the bus for a newer one.
        return start(config(", \"disabled.configUpdate\": true"));
    }

    @Test
    public void createRequestsConfigAndBuildsFromReconfigureReplayingQueuedCalls() throws Exception {
        // With the config update on, creation publishes configRequested carrying the app's config
        // text, and calls made meanwhile are queued.
        mTracking = factory().createAppTracking(config(""));
        assertTrue(((String) mRecorder.await("configRequested").data.get("jsonConfig")).contains("key-1"));
        mTracking.logEvent("early_1");
        mTracking.logEvent("early_2");

        // The reconfigure on the bus supplies the config to build from; key-2 replaces key-1 so
        // the log shows which config was used.
        publish(SDK, "reconfigure", "jsonConfig", config("").replace("key-1", "key-2"), "source", "remote");

        assertEquals("GluAppTracking", mRecorder.await("initialized").data.get("name"));
        // Queued calls are replayed in call order against the tracker built from key-2, so early_1
        // must appear in the log before the line holding early_2.
        String second = awaitLog("Singular", "event name=early_2", "apiKey=key-2");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Singular");
        assertTrue(logs.indexOf(findItem(logs, "early_1")) < logs.indexOf(findItem(logs, second)));
        // The timeout that follows builds nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The sleep leaves time for any late build to announce itself before the initialized count
        // is taken.
        Thread.sleep(200);
        assertEquals(1, mRecorder.all("initialized").size());
    }

    /**
     * Returns the first log item whose message holds the fragment, or null; the caller compares
     * the positions of two such items.
     */
    private static ShadowLog.LogItem findItem(List<ShadowLog.LogItem> logs, String fragment) {
        for (ShadowLog.LogItem item : logs) {
            if (item.msg.contains(fragment)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void withoutReconfigureTheAppConfigIsUsedAfterTheTimeout() {
        // configUpdate.timeoutInSec of 2 sets how long creation waits for a reconfigure: after 1.9
        // s of main-looper time nothing is built, and the further 0.1 s that reaches 2 s builds
        // from the app's config with key-1.
        mTracking = factory().createAppTracking(config(", \"configUpdate.timeoutInSec\": 2"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(mRecorder.all("initialized").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mRecorder.await("initialized");
        awaitLog("Singular", "session", "apiKey=key-1");
    }

    @Test
    public void aDisabledEventBusBuildsAtOnceOffTheBus() {
        // With the event bus disabled, the tracker builds at once and sends no configRequested,
        // and logEvent reaches Singular without a logFirebaseEvent message on the bus.
        mTracking = factory().createAppTracking(config(", \"disabled.eventBus\": true"));
        mTracking.logEvent("offline");
        awaitLog("Singular", "event name=offline");
        assertTrue(mRecorder.all("configRequested").isEmpty());
        assertTrue(mRecorder.all("logFirebaseEvent").isEmpty());
    }

    @Test
    public void disabledFlagsDropTheWholeSdkOrSingularAlone() throws Exception {
        // The top-level flag turns the whole SDK off, which the factory logs as enabled=false; the
        // later check that Singular logged no event also covers this tracker.
        mTracking = factory().createAppTracking("{\"csdk.disabled.gluAppTracking\": true, \"csdk.gluAppTracking.disabled.configUpdate\": true}");
        awaitLog("GluAppTrackingFactory", "CONFIGURATION.gluAppTracking enabled=false");
        mTracking.logEvent("ignored");
        mTracking.destroy();

        // A nested disabled.singular keeps the Firebase side: the event still goes out as
        // logFirebaseEvent, but Singular logs no event and initialized is never sent.
        mTracking = factory().createAppTracking(config(", \"disabled\": {\"configUpdate\": true, \"singular\": true}"));
        mTracking.logEvent("firebase_only");
        mRecorder.await("logFirebaseEvent", "eventName=firebase_only");

        // The sleep gives any late Singular call time to log before the test checks that none
        // came.
        Thread.sleep(100);
        assertNull(findLog("Singular", "name="));
        assertEquals(1, mRecorder.all("logFirebaseEvent").size());
        assertTrue(mRecorder.all("initialized").isEmpty());
    }

    @Test
    public void aMissingSingularKeyFailsTheBuildAndDestroysTheTracker() throws Exception {
        // The build's failure surfaces as an uncaught exception, so a default handler records it
        // and releases the latch; the previous handler is restored whether or not the wait
        // succeeds.
        final CountDownLatch failed = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                failure[0] = e;
                failed.countDown();
            }
        });
        try {
            // Removing apiSecret from the config makes the build fail with the message checked
            // below.
            mTracking = factory().createAppTracking(config(", \"disabled.configUpdate\": true").replace("\"apiSecret\": \"secret-1\", ", ""));
            assertTrue(failed.await(5, TimeUnit.SECONDS));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals("Singular API secret is null or empty.", failure[0].getMessage());

        // After the failed build, later events reach no Singular log and no initialized is sent.
        mTracking.logEvent("after_failure");
        assertNull(findLog("Singular", "after_failure"));
        assertTrue(mRecorder.all("initialized").isEmpty());
    }

    @Test
    public void destroyBeforeTheBuildDropsTheQueueAndDestroysTheLateTracker() {
        // Destroy before the reconfigure discards the queued event. The tracker built when the
        // reconfigure arrives is destroyed at once and announces destroyed, and dropped never
        // reaches Singular.
        mTracking = factory().createAppTracking(config(""));
        mRecorder.await("configRequested");
        mTracking.logEvent("dropped");
        mTracking.destroy();

        publish(SDK, "reconfigure", "jsonConfig", config(""), "source", "remote");

        assertEquals("GluAppTracking", mRecorder.await("destroyed").data.get("name"));
        assertNull(findLog("Singular", "dropped"));
    }

    @Test
    public void eventsReachSingularAndFirebaseLessTheirExclusionLists() {
        // Each side has its own exclusion list, and spend_virtual_currency is kept from Singular
        // though no list names it; Firebase receives all the rest in call order.
        IGluAppTracking tracking = start(config(", \"disabled.configUpdate\": true, \"singular.eventExclusionList\": [\"singular_hidden\"],"
                + " \"firebase.eventExclusionList\": [\"firebase_hidden\"]"));
        tracking.logEvent("level_up", CollectionUtil.createMap("level", 3));
        tracking.logEvent("singular_hidden");
        tracking.logEvent("firebase_hidden");
        tracking.logEvent("spend_virtual_currency");
        tracking.logEvent("done");
        // done is the last call and goes to both sides; the checks below rely on the events before
        // it being handled by the time its Firebase message arrives.
        mRecorder.await("logFirebaseEvent", "eventName=done");

        // Singular gets the args as JSON text, while the Firebase message carries them as
        // top-level data entries, as level 3 shows.
        assertNotNull(findLog("Singular", "event name=level_up args={\"level\":3}"));
        assertNotNull(findLog("Singular", "event name=firebase_hidden"));
        assertNull(findLog("Singular", "singular_hidden"));
        assertNull(findLog("Singular", "spend_virtual_currency"));
        List<Object> firebaseEvents = new ArrayList<>();
        for (GluEventBus.Event e : mRecorder.all("logFirebaseEvent")) {
            firebaseEvents.add(e.data.get("eventName"));
        }
        assertEquals(Arrays.<Object>asList("level_up", "singular_hidden", "spend_virtual_currency", "done"), firebaseEvents);
        assertEquals(3, mRecorder.all("logFirebaseEvent").get(0).data.get("level"));
    }

    @Test
    public void revenueReachesSingularAndUsdRevenueFirebase() {
        IGluAppTracking tracking = start();
        // trackRevenueInUsd sends USD with the sku as iap_pack in the args, and a null args map
        // gives only that entry. trackRevenue keeps its own currency and args. Only the USD call
        // reaches Firebase, as a trackRevenue event with price and sku.
        tracking.trackRevenueInUsd("gems", 4.99, null);
        tracking.trackRevenue("EUR", 3.5, CollectionUtil.createMap("store", "gp"));

        awaitLog("Singular", "revenue currency=USD amount=4.99 args={iap_pack=gems}");
        awaitLog("Singular", "revenue currency=EUR amount=3.5 args={store=gp}");
        GluEventBus.Event firebase = mRecorder.await("logFirebaseEvent", "eventName=trackRevenue");
        assertEquals(4.99, firebase.data.get("price"));
        assertEquals("gems", firebase.data.get("sku"));
        assertEquals(1, mRecorder.all("logFirebaseEvent").size());
    }

    @Test
    public void adRevenueReachesSingularWhenTracked() {
        // Ad revenue reaches Singular only when disabled.trackAdRevenue is false, and it is logged
        // as glu_ad_revenue in USD.
        IGluAppTracking tracking = start(config(", \"disabled.configUpdate\": true, \"disabled.trackAdRevenue\": false"));
        tracking.internal_logAdRevenueInUSD(0.25);
        awaitLog("Singular", "revenue name=glu_ad_revenue currency=USD amount=0.25");

        publish(SDK, "logAdRevenueInUSD", "rev", 0.5);
        // The report forwards the extra map with withNetworkName renamed to network_name; a report
        // whose ad_revenue is 0 is expected not to be forwarded, so no line holds ad_revenue=0.0.
        publish(SDK, "singularAdRevenueReport", "extra",
                CollectionUtil.createMap("ad_platform", "MAX", "ad_currency", "USD", "ad_revenue", 0.01, "withNetworkName", "net-1"));
        publish(SDK, "singularAdRevenueReport", "extra", CollectionUtil.createMap("ad_platform", "MAX", "ad_currency", "USD", "ad_revenue", 0));

        assertNotNull(findLog("Singular", "revenue name=glu_ad_revenue currency=USD amount=0.5"));
        assertNotNull(findLog("Singular", "adRevenue data={ad_platform=MAX, ad_currency=USD, ad_revenue=0.01, network_name=net-1}"));
        assertNull(findLog("Singular", "ad_revenue=0.0,"));
    }

    @Test
    public void adRevenueIsOffByDefault() {
        // start() leaves disabled.trackAdRevenue unset, and then neither direct ad revenue nor a
        // bus report reaches Singular; done is awaited first so that both have had time to be
        // handled.
        IGluAppTracking tracking = start();
        tracking.internal_logAdRevenueInUSD(0.25);
        publish(SDK, "singularAdRevenueReport", "extra", CollectionUtil.createMap("ad_platform", "MAX", "ad_currency", "USD", "ad_revenue", 0.01));
        tracking.logEvent("done");
        awaitLog("Singular", "event name=done");

        assertNull(findLog("Singular", "glu_ad_revenue"));
        assertNull(findLog("Singular", "adRevenue"));
    }

    @Test
    public void privacyStopsUnderAgeThenAppliesGdprThenCcpa() {
        IGluAppTracking tracking = start();
        // The underAgeUser custom property stops events to Singular until the properties are
        // replaced by a map without it.
        tracking.setCustomProperties(CollectionUtil.createMap("underAgeUser", true));
        tracking.logEvent("under_age");
        tracking.setCustomProperties(CollectionUtil.createMap());
        tracking.logEvent("age_cleared");
        awaitLog("Singular", "event name=age_cleared");
        assertNull(findLog("Singular", "under_age"));

        // With GDPR applying and no consent, Singular events carry limitDataSharing=true; giving
        // consent turns it off and sets trackingOptIn.
        publish(SDK, "updateGDPRConsentStatus", "gdprApplies", true);
        publish(SDK, "logEvent", "name", "no_consent");
        assertNotNull(findLog("Singular", "event name=no_consent", "limitDataSharing=true"));

        publish(SDK, "updateGDPRConsentStatus", "gdprApplies", true, "hasConsent", true);
        publish(SDK, "logEvent", "name", "consent");
        assertNotNull(findLog("Singular", "event name=consent", "limitDataSharing=false", "trackingOptIn=true"));

        // CCPA comes last and decides.
        publish(SDK, "updateGDPRConsentStatus", "gdprApplies", true, "hasConsent", true, "ccpaApplies", true, "ccpaOptOut", true);
        publish(SDK, "logEvent", "name", "ccpa_opt_out");
        assertNotNull(findLog("Singular", "event name=ccpa_opt_out", "limitDataSharing=true"));
    }

    @Test
    public void privacyFlagsCanBeTurnedOff() {
        // disabled.customPrivacyFlags makes privacy keys in the custom properties ignored, and
        // disabled.underAgeTracking false lets an under-age user's events still reach Singular.
        IGluAppTracking tracking = start(config(", \"disabled.configUpdate\": true, \"disabled.customPrivacyFlags\": true, \"disabled.underAgeTracking\": false"));
        tracking.setCustomProperties(CollectionUtil.createMap("gdprApplies", true));
        tracking.logEvent("custom_ignored");
        awaitLog("Singular", "event name=custom_ignored", "limitDataSharing=false");

        publish(SDK, "updateGDPRConsentStatus", "underAgeUser", true);
        publish(SDK, "logEvent", "name", "under_age_tracked");
        assertNotNull(findLog("Singular", "event name=under_age_tracked"));
    }

    @Test
    public void identityReachesSingular() {
        IGluAppTracking tracking = start();
        // The token goes out with the config's push service in lower case, so FCM becomes fcm; on
        // the bus the token is taken from val.
        tracking.setPushToken("token-1");
        awaitLog("Singular", "deviceToken service=fcm token=token-1");
        publish(SDK, "setPushToken", "val", "token-2");
        assertNotNull(findLog("Singular", "deviceToken service=fcm token=token-2"));

        // The revenue id becomes Singular's customUserId, and the trailing space in the fragment
        // stops rev-1 from matching a longer id. The global property set here appears on later
        // events.
        tracking.internal_SetRevID("rev-1");
        tracking.setGlobalProperty("tier", "gold", true);
        tracking.logEvent("with_ids");
        awaitLog("Singular", "event name=with_ids", "customUserId=rev-1 ", "globalProperties={tier=gold}");

        // setRevID on the bus replaces the id for the events that follow it.
        publish(SDK, "setRevID", "revID", "rev-2");
        publish(SDK, "logEvent", "name", "bus_ids");
        assertNotNull(findLog("Singular", "event name=bus_ids", "customUserId=rev-2 "));
    }

    @Test
    public void revIdAndTokenFollowTheConfig() {
        // singular.sendRevID false keeps the revenue id out, so customUserId is logged empty,
        // while gcm passes through unchanged.
        IGluAppTracking tracking = start(config(", \"disabled.configUpdate\": true, \"singular.sendRevID\": false").replace("FCM", "gcm"));
        tracking.setPushToken("token-3");
        tracking.internal_SetRevID("rev-3");
        tracking.logEvent("no_rev");
        awaitLog("Singular", "event name=no_rev", "customUserId= ");
        assertNotNull(findLog("Singular", "deviceToken service=gcm token=token-3"));
    }

    @Test
    public void busCommandsAndLifecycleDriveTheTracker() {
        start();
        // This recorder is subscribed to the command channel itself, so it sees every command,
        // including ones another handler fails on.
        BusRecorder later = new BusRecorder(SDK);
        try {
            publish(SDK, "logEvent", "name", "from_bus");
            // The bus form adds sku as iap_pack after the entries of the data map.
            publish(SDK, "trackRevenueInUSD", "sku", "coins", "price", 1.99, "data", CollectionUtil.createMap("store", "gp"));
            assertNotNull(findLog("Singular", "event name=from_bus"));
            assertNotNull(findLog("Singular", "currency=USD amount=1.99 args={store=gp, iap_pack=coins}"));

            // An unknown action fails back to the bus, which logs it; the others still get it.
            publish(SDK, "noSuchAction");
            assertNotNull(findLog("ServerEventBus", "noSuchAction"));
            assertNotNull(later.await("noSuchAction"));
        } finally {
            later.close();
        }

        // Lifecycle commands travel on "#lifecycle.evt" here. After destroy the tracker announces
        // destroyed, and later commands reach no Singular log.
        publish("#lifecycle.evt", "pause");
        publish("#lifecycle.evt", "resume");
        publish("#lifecycle.evt", "destroy");
        assertEquals("GluAppTracking", mRecorder.await("destroyed").data.get("name"));
        mTracking = null;
        publish(SDK, "logEvent", "name", "after_destroy");
        assertNull(findLog("Singular", "after_destroy"));
    }

    @Test
    public void theApplicationResumesWithTheFirstActivityAndPausesWithTheLast() {
        final List<String> seen = new ArrayList<>();
        // The callbacks report the application as resumed when the first activity resumes and as
        // paused when the last one pauses; destroy unregisters them.
        GluActivityLifecycleCallbacks callbacks = new GluActivityLifecycleCallbacks(RuntimeEnvironment.getApplication(), new IAction2<String, Activity>() {
            @Override
            public void apply(String name, Activity activity) {
                seen.add(name);
            }
        });
        // Trace: first's setup reports resumed and second's adds nothing. first pausing leaves
        // second running, so nothing is reported, and second pausing reports paused. Its resume
        // reports resumed, and the pause after destroy is not seen.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause();
        second.pause();
        second.resume();
        callbacks.destroy();
        second.pause();
        assertEquals(Arrays.asList("onApplicationResumed", "onApplicationPaused", "onApplicationResumed"), seen);
    }
}
