/*
 * Runs a Robolectric test that drives the app tracking and analytics components the way a host
 * game would, printing the Android log and every bus event it receives to stdout. A subscriber on
 * the shared bus answers each configRequested with a reconfigure that carries CONFIG, and releases
 * a latch on initialized. The test waits on that latch before logging tracking events, then sends
 * analytics actions over the bus, and finally destroys both components.
 */
package example;

import com.nordanix.plugins.gluanalytics.Analytics;
import com.nordanix.plugins.gluanalytics.GluAnalyticsFactory;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import csdk.gluapptracking.GluAppTrackingFactory;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.eventbus.GluEventBus;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, under Robolectric: starts app tracking and analytics the way the game does,
 * talks to them over the shared bus, and prints the Android log and the bus events that come
 * out. Run it with: mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The same JSON is passed to createAppTracking directly and is also sent back in every
     * reconfigure reply, so both paths carry identical Singular keys.
     */
    private static final String CONFIG = "{\"csdk.gluAppTracking\": {\"singular\": {\"apiKey\": \"example-key\", "
            + "\"apiSecret\": \"example-secret\", \"notificationService\": \"FCM\"}}}";

    @Test
    public void run() throws Exception {
        // Sends Robolectric's captured android.util.Log output to stdout, so the stubs' Log.i
        // lines appear in order with the BUS and GAME prints.
        ShadowLog.stream = System.out;
        final CountDownLatch initialized = new CountDownLatch(1);

        // The game listens to the SDKs' announcements and answers the config request.
        GluEventBus.SHARED.subscribe(GluEventBus.GLOBAL_TOKEN, "@game",
                Arrays.asList("#sdk.evt", "#csdk.gluAppTracking.evt", "#csdk.gluAnalytics.evt"), new GluEventBus.IEventHandler() {
            @Override
            public void handleEvent(GluEventBus eb, Object token, String id, GluEventBus.Event e) {
                System.out.println("BUS " + e.channel + " " + e.action + " " + e.data);
                if ("configRequested".equals(e.action)) {
                    // The reply goes out with the token the handler was given, on the tracking
                    // channel rather than its event channel.
                    eb.publish(token, new GluEventBus.Event("#csdk.gluAppTracking", "reconfigure", null,
                            CollectionUtil.createMap("jsonConfig", CONFIG, "source", "remote")));
                } else if ("initialized".equals(e.action)) {
                    initialized.countDown();
                }
            }
        });

        System.out.println("== App tracking");
        IGluAppTracking tracking = new GluAppTrackingFactory(RuntimeEnvironment.getApplication()).createAppTracking(CONFIG);
        // The boolean result is ignored, so if initialized never arrives the test goes on after
        // five seconds instead of failing.
        initialized.await(5, TimeUnit.SECONDS);
        tracking.logEvent("level_up", CollectionUtil.createMap("level", 2));
        tracking.trackRevenueInUsd("gems_pack", 4.99, null);
        send("#csdk.gluAppTracking", "logEvent", "name", "tutorial_done");
        Thread.sleep(200);

        System.out.println("== Analytics");
        Analytics analytics = new GluAnalyticsFactory(RuntimeEnvironment.getApplication()).createAnalytics("MyGame", "dev");
        send("#csdk.gluAnalytics", "setUserID", "id", "player-1");
        send("#csdk.gluAnalytics", "getSessionID");
        send("#csdk.gluAnalytics", "logMissionFinished", "missionID", "m-1", "failure", "timeout");
        send("#csdk.gluAnalytics", "updateDPSValue", "field", "coins", "val", "5", "agg", "add");

        System.out.println("== Destroy");
        tracking.destroy();
        analytics.destroy();
    }

    /**
     * keyValues are read as alternating key and value by createMap, so getSessionID, with none,
     * sends a map built from an empty array. Every message goes under GLOBAL_TOKEN, the token the
     * game also subscribed with.
     */
    private static void send(String channel, String action, Object... keyValues) {
        System.out.println("GAME " + channel + " " + action);
        GluEventBus.SHARED.publish(GluEventBus.GLOBAL_TOKEN, new GluEventBus.Event(channel, action, null, CollectionUtil.createMap(keyValues)));
    }
}
