/*
 * Drives an analytics instance through the shared bus under Robolectric and checks both its bus
 * replies and the JSON records it logs. setUp subscribes a BusRecorder to the two reply channels
 * before it creates the instance, and tearDown destroys whatever instance is still held and then
 * unsubscribes the recorder. Commands go out with BusRecorder.publish on the SDK or lifecycle
 * channel. Replies are read back with await, which can wait. Records are read with findLog from
 * Robolectric's captured log, which does not wait.
 */
package com.nordanix.plugins.gluanalytics;

import static csdk.gluapptracking.BusRecorder.findLog;
import static csdk.gluapptracking.BusRecorder.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import csdk.gluapptracking.BusRecorder;
import csdk.gluapptracking.eventbus.GluEventBus;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GluAnalyticsTest {
    /**
     * Channel the instance takes commands on; its replies are read from the recorder, which holds
     * "#sdk.evt" and this name with ".evt" added.
     */
    private static final String SDK = "#csdk.gluAnalytics";
    /**
     * The last test expects resume, pause and destroy here to start sessions and end the instance.
     */
    private static final String LIFECYCLE = "#eb.lifecycle";

    private BusRecorder mRecorder;
    private Analytics mAnalytics;

    @Before
    public void setUp() {
        // The recorder must exist before start() so that the announcements made while the instance
        // starts are recorded.
        mRecorder = new BusRecorder("#sdk.evt", "#csdk.gluAnalytics.evt");
        mAnalytics = start();
    }

    @After
    public void tearDown() {
        // A test that has already destroyed the instance sets the field to null so that it is not
        // destroyed a second time.
        if (mAnalytics != null) {
            mAnalytics.destroy();
        }
        mRecorder.close();
    }

    private static Analytics start() {
        // The app name and environment given here come back in the config reply and, as appName
        // and env, in each event record.
        return new GluAnalyticsFactory(RuntimeEnvironment.getApplication()).createAnalytics("MyGame", "dev");
    }

    /** The last event record logged under this name. */
    private static JSONObject record(String name) throws JSONException {
        // The fragment needs "name" as the first key of the JSON object, and findLog returns the
        // last match, so a repeated name gives the newest record; since findLog does not wait,
        // this relies on the record being logged before publish returns.
        String line = findLog("GluAnalytics", "{\"name\":\"" + name + "\"");
        assertNotNull("no record " + name, line);
        return new JSONObject(line);
    }

    private Map<String, Object> reply(String action) {
        // await returns the latest event with this action, so after a second reply of the same
        // kind this yields the newer one; if there is none yet, it waits up to five seconds for
        // the first.
        return mRecorder.await(action).data;
    }

    @Test
    public void startAnnouncesItselfAndItsIds() {
        // initialized and analyticsDeviceID are expected during start-up, with no command sent.
        assertEquals("GluAnalytics", reply("initialized").get("name"));
        String id = (String) reply("analyticsDeviceID").get("id");
        // source "new" marks a freshly made id, and the same id must already be in the string
        // store so that a later start can reuse it.
        assertEquals("new", reply("analyticsDeviceID").get("source"));
        assertEquals(id, StringStore.get(StringStore.Key.ANALYTICS_ID));
        // Only the presence of the "id" key is checked, so a null value would still pass.
        for (String action : Arrays.asList("revenueID", "advertisingID", "androidID", "appSetId")) {
            assertTrue(action, reply(action).containsKey("id"));
        }
    }

    @Test
    public void theDeviceIdIsKeptForTheNextStart() {
        String id = (String) reply("analyticsDeviceID").get("id");
        // The string store outlives the destroyed instance. await with "source=stored" skips the
        // first start's "new" reply, which the recorder still holds, and waits for the second
        // start's.
        mAnalytics.destroy();
        mAnalytics = start();
        GluEventBus.Event again = mRecorder.await("analyticsDeviceID", "source=stored");
        assertEquals(id, again.data.get("id"));
    }

    @Test
    public void queriesAreAnsweredOnTheBus() {
        String id = (String) reply("analyticsDeviceID").get("id");
        // setRevID comes first so that the getRevenueID reply and the store both carry rev-1.
        publish(SDK, "setRevID", "revID", "rev-1");
        publish(SDK, "getAnalyticsDeviceID");
        publish(SDK, "getRevenueID");
        publish(SDK, "getSessionID");
        publish(SDK, "getConfig");

        // A queried reply holds only the id, unlike the start-up reply that also has source; the
        // equality passes only because reply() picks the latest one, which is this one.
        assertEquals(CollectionUtil.createMap("id", id), reply("analyticsDeviceID"));
        assertEquals("rev-1", reply("revenueID").get("id"));
        assertEquals(mAnalytics.getSessionIdentifier(), reply("sessionID").get("id"));
        assertEquals(CollectionUtil.createMap("appName", "MyGame", "env", "dev"), reply("config"));
        assertEquals("rev-1", StringStore.get(StringStore.Key.REV_ID));
        assertEquals("dev", StringStore.get(StringStore.Key.ANALYTICS_ENV));
    }

    @Test
    public void identityChangesAreReportedAndRecorded() throws Exception {
        // setUserID is accepted both on the SDK channel and on the plain "#sdk" channel, and the
        // last userIDChanged reply, sent after setRevID, carries both the user id and the revenue
        // id.
        publish(SDK, "setUserID", "id", "user-1");
        assertEquals("user-1", reply("userIDChanged").get("userID"));
        publish("#sdk", "setUserID", "id", "user-2");
        publish(SDK, "setRevID", "revID", "rev-1");
        assertEquals(CollectionUtil.createMap("userID", "user-2", "revID", "rev-1"), reply("userIDChanged"));

        // addIdentity stores s-1 under the key social. The crossPromoAccountLink record then
        // carries it next to the command's args and the current user and revenue ids.
        publish(SDK, "addIdentity", "idKey", "social", "idValue", "s-1");
        publish(SDK, "crossPromoAccountLink", "srcBundleID", "com.other.game", "srcUserID", "u-9");
        JSONObject link = record("crossPromoAccountLink");
        assertEquals("com.other.game", link.getJSONObject("args").getString("srcBundleID"));
        assertEquals("s-1", link.getJSONObject("identities").getString("social"));
        assertEquals("user-2", link.getString("userID"));
        assertEquals("rev-1", link.getString("revenueID"));
    }

    @Test
    public void gameEventsAreRecorded() throws Exception {
        // In the record, named fields land under args and the data map becomes its own object. A
        // slot that is not sent, such as l, is JSON null. Session, app name and env are added to
        // each record.
        publish(SDK, "logEvent", "n", "level_up", "st1", "forest", "v", 3, "data", CollectionUtil.createMap("k", "x"));
        JSONObject event = record("level_up");
        assertEquals("forest", event.getJSONObject("args").getString("st1"));
        assertEquals(3, event.getJSONObject("args").getLong("v"));
        assertTrue(event.getJSONObject("args").isNull("l"));
        assertEquals("x", event.getJSONObject("data").getString("k"));
        assertEquals(mAnalytics.getSessionIdentifier(), event.getString("sessionID"));
        assertEquals("MyGame", event.getString("appName"));
        assertEquals("dev", event.getString("env"));

        // Each command is recorded under its name with "log" dropped and the next letter lowered,
        // so logCpuEvent becomes cpuEvent; logInAppPurchaseEvent is the exception and takes its
        // name argument, iap_started.
        publish(SDK, "logCpuEvent", "cpu", 80);
        publish(SDK, "logTutorialStepCompleted", "stepName", "intro", "stepNumber", 1);
        publish(SDK, "logMissionStarted", "missionID", "m-1");
        publish(SDK, "logCurrencySink", "amount", 5, "currency", "gold", "item", "sword");
        publish(SDK, "logCurrencySource", "amount", 7, "currency", "gold", "source", "chest");
        publish(SDK, "logInAppPurchaseInUSD", "price", 0.99, "sku", "gems");
        publish(SDK, "logInAppPurchaseEvent", "name", "iap_started", "event", CollectionUtil.createMap("sku", "gems"));
        assertEquals(80, record("cpuEvent").getJSONObject("data").getInt("cpu"));
        assertEquals(1, record("tutorialStepCompleted").getJSONObject("args").getLong("stepNumber"));
        assertEquals("m-1", record("missionStarted").getJSONObject("args").getString("missionID"));
        assertEquals("sword", record("currencySink").getJSONObject("args").getString("item"));
        assertEquals(7, record("currencySource").getJSONObject("args").getLong("amount"));
        assertEquals(0.99, record("inAppPurchaseInUSD").getJSONObject("args").getDouble("price"), 0);
        assertEquals("gems", record("iap_started").getJSONObject("data").getString("sku"));
    }

    @Test
    public void aMissionFinishesFailedOnlyWithAFailureReason() throws Exception {
        // An empty failure counts as success: timeout makes m-1 missionFailed, while m-2 is
        // recorded as missionCompleted.
        publish(SDK, "logMissionFinished", "missionID", "m-1", "failure", "timeout");
        publish(SDK, "logMissionFinished", "missionID", "m-2", "failure", "");
        assertEquals("timeout", record("missionFailed").getJSONObject("args").getString("failure"));
        assertEquals("m-1", record("missionFailed").getJSONObject("args").getString("missionID"));
        assertEquals("m-2", record("missionCompleted").getJSONObject("args").getString("missionID"));
    }

    @Test
    public void adsAndCrossPromoAreRecorded() throws Exception {
        // Ad commands are remapped: game_placement goes to args.st1, network to args.st2 and
        // reward_amount to args.v, while pub_rev, missed and a success flag go to data; for cross
        // promo, placementName goes to st1 and the extra map becomes data.
        publish(SDK, "logAdvertisementLoaded", "game_placement", "p-1", "network", "net-1", "ad_type", "rewarded");
        publish(SDK, "logAdvertisementShown", "game_placement", "p-1", "pub_rev", 0.02);
        publish(SDK, "logAdvertisementClicked", "game_placement", "p-1");
        publish(SDK, "logAdvertisementDismissed", "game_placement", "p-1");
        publish(SDK, "logAdvertisementOpportunity", "game_placement", "p-1", "reward_item", "coins", "reward_amount", 5, "missed", true);
        publish(SDK, "logCrossPromoBlocked", "placement", "p-2", "adType", "banner", "extra", CollectionUtil.createMap("why", "cap"));
        publish(SDK, "logCrossPromoShown", "placementName", "p-3");
        publish(SDK, "logCrossPromoClicked", "placementName", "p-3");

        JSONObject loaded = record("advertisementLoaded");
        assertEquals("net-1", loaded.getJSONObject("args").getString("st2"));
        assertTrue(loaded.getJSONObject("data").getBoolean("success"));
        assertEquals(0.02, record("advertisementShown").getJSONObject("data").getDouble("pub_rev"), 0);
        assertEquals("p-1", record("advertisementClicked").getJSONObject("args").getString("st1"));
        assertEquals("p-1", record("advertisementDismissed").getJSONObject("args").getString("st1"));
        assertEquals(5, record("advertisementOpportunity").getJSONObject("args").getLong("v"));
        assertTrue(record("advertisementOpportunity").getJSONObject("data").getBoolean("missed"));
        assertEquals("cap", record("crossPromoBlocked").getJSONObject("data").getString("why"));
        assertEquals("p-3", record("crossPromoShown").getJSONObject("args").getString("st1"));
        assertEquals("p-3", record("crossPromoClicked").getJSONObject("args").getString("st1"));
    }

    @Test
    public void playerStorageUpdatesBecomeRequests() {
        // The short keys field, type, val, mapKey and agg are renamed to the request's field
        // names, association is set to DPS, and the value stays the text "5".
        publish(SDK, "updateDPSValue", "field", "coins", "mapKey", "k", "type", "int", "val", "5", "agg", "add", "requestId", "r-1");
        assertEquals(CollectionUtil.createMap("association", "DPS", "fieldName", "coins", "fieldType", "int", "fieldValue", "5", "mapKeyName", "k",
                "writeOperation", "add", "requestId", "r-1"), reply("recordAnalyticsRequest"));
        // updatePPSValue takes the same path with association PPS; only a field and a value are
        // sent here.
        publish(SDK, "updatePPSValue", "field", "level", "val", "9");
        assertEquals("PPS", reply("recordAnalyticsRequest").get("association"));
        assertEquals("level", reply("recordAnalyticsRequest").get("fieldName"));
    }

    @Test
    public void consentReachesFirebaseAndTheRecords() throws Exception {
        // Firebase calls show up as lines under the FirebaseAnalytics tag, so they are read from
        // the captured log like the records.
        publish(SDK, "logFirebaseEvent", "eventName", "purchase", "value", 2);
        assertNotNull(findLog("FirebaseAnalytics", "logEvent purchase {eventName=purchase, value=2}"));

        // With GDPR applying, personalized ads follow hasConsent, which is false when absent. An
        // under-age user turns them off even without any GDPR flag.
        publish(SDK, "updateFirebaseAdsConsentStatus", "gdprApplies", true);
        assertNotNull(findLog("FirebaseAnalytics", "setUserProperty allow_personalized_ads=false"));
        publish(SDK, "updateFirebaseAdsConsentStatus", "gdprApplies", true, "hasConsent", true);
        assertTrue(findLog("FirebaseAnalytics", "setUserProperty").endsWith("=true"));
        publish(SDK, "updateFirebaseAdsConsentStatus", "underAgeUser", true);
        assertTrue(findLog("FirebaseAnalytics", "setUserProperty").endsWith("=false"));

        // Before any consent attributes are set, the record has no targetedAds key; once underAge
        // is "true", targetedAds is written as false.
        publish(SDK, "logEvent", "n", "before");
        assertFalse(record("before").has("targetedAds"));
        publish(SDK, "setUserConsentAttributes", "underAge", "true");
        publish(SDK, "logEvent", "n", "after");
        assertFalse(record("after").getBoolean("targetedAds"));
    }

    @Test
    public void onlyTheTextTrueCountsAsConsent() throws Exception {
        // Attributes are compared with the exact text "true": underAge "TRUE" or teen on its own
        // leave targetedAds unset, while teen together with gdpr turns it off.
        publish(SDK, "setUserConsentAttributes", "underAge", "TRUE");
        publish(SDK, "setUserConsentAttributes", "teen", "true");
        publish(SDK, "logEvent", "n", "unset");
        assertFalse(record("unset").has("targetedAds"));

        publish(SDK, "setUserConsentAttributes", "teen", "true", "gdpr", "true");
        publish(SDK, "logEvent", "n", "teen_gdpr");
        assertFalse(record("teen_gdpr").getBoolean("targetedAds"));
    }

    @Test
    public void lifecycleStartsSessionsAndDestroyUnsubscribes() {
        // The first resume starts a session and replies with its id; a second resume without a
        // pause in between adds no reply.
        publish(LIFECYCLE, "resume");
        String first = (String) reply("sessionID").get("id");
        assertEquals(mAnalytics.getSessionIdentifier(), first);
        publish(LIFECYCLE, "resume");
        assertEquals(1, mRecorder.all("sessionID").size());

        // Pause then resume starts a new session with a different id, giving two sessionID replies
        // in all.
        publish(LIFECYCLE, "pause");
        publish(LIFECYCLE, "resume");
        assertEquals(2, mRecorder.all("sessionID").size());
        assertNotEquals(first, reply("sessionID").get("id"));

        // An unknown action fails back to the bus, which logs it and goes on.
        publish(SDK, "noSuchAction");
        assertNotNull(findLog("ServerEventBus", "noSuchAction"));

        // Destroy on the lifecycle channel ends the instance and announces destroyed. The field is
        // cleared so tearDown skips it, and a later getSessionID gets no reply, so the count stays
        // at two.
        publish(LIFECYCLE, "destroy");
        assertEquals("GluAnalytics", reply("destroyed").get("name"));
        mAnalytics = null;
        publish(SDK, "getSessionID");
        assertEquals(2, mRecorder.all("sessionID").size());
    }
}
