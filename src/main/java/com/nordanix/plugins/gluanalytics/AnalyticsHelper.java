/*
 * Stateless static helpers: each call becomes exactly one internal_logEvent on the Analytics
 * passed in, so the ids, session and flags in the record come from that instance.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.util.Map;

/**
 * Event helpers over Analytics.internal_logEvent: each makes one event, with the placement and
 * the other names in st1 to st3 and any further value added to a copy of the data.
 */
public class AnalyticsHelper {
    /**
     * Not instantiable; every member is static.
     */
    private AnalyticsHelper() {
    }

    public static void logInAppPurchaseEvent(Analytics analytics, String name, Map<String, Object> event) {
        // The caller names the event; all five slots are null and the map is passed as data
        // unchanged.
        analytics.internal_logEvent(name, null, null, null, null, null, event);
    }

    public static void logAdvertisementLoaded(Analytics analytics, String placement, String network, boolean success, String adType, Map<String, Object> data) {
        // placement, network and adType fill st1 to st3; success is added to a copy of the data.
        analytics.internal_logEvent("advertisementLoaded", placement, network, adType, null, null, with(data, "success", success));
    }

    public static void logAdvertisementShown(Analytics analytics, String placement, String network, String adType, double pubRev, Map<String, Object> data) {
        // pubRev is added to the data copy as a Double under "pub_rev".
        analytics.internal_logEvent("advertisementShown", placement, network, adType, null, null, with(data, "pub_rev", pubRev));
    }

    public static void logAdvertisementClicked(Analytics analytics, String placement, String network, String adType, Map<String, Object> data) {
        analytics.internal_logEvent("advertisementClicked", placement, network, adType, null, null, data);
    }

    public static void logAdvertisementDismissed(Analytics analytics, String placement, String network, String adType, Map<String, Object> data) {
        analytics.internal_logEvent("advertisementDismissed", placement, network, adType, null, null, data);
    }

    public static void logAdvertisementOpportunity(Analytics analytics, String placement, String rewardItem, long rewardAmount, boolean missed, Map<String, Object> data) {
        // rewardItem takes st2, and rewardAmount is boxed into the value slot.
        analytics.internal_logEvent("advertisementOpportunity", placement, rewardItem, null, rewardAmount, null, with(data, "missed", missed));
    }

    public static void logCrossPromoBlocked(Analytics analytics, String placement, String adType, Map<String, Object> extra) {
        // The extra map is passed as data unchanged.
        analytics.internal_logEvent("crossPromoBlocked", placement, adType, null, null, null, extra);
    }

    public static void logCrossPromoShown(Analytics analytics, String placement, Map<String, Object> data) {
        // Only st1 is filled.
        analytics.internal_logEvent("crossPromoShown", placement, null, null, null, null, data);
    }

    public static void logCrossPromoClicked(Analytics analytics, String placement, Map<String, Object> data) {
        analytics.internal_logEvent("crossPromoClicked", placement, null, null, null, null, data);
    }

    // A copy of the data with one more entry; the caller's map is left as it is.
    private static Map<String, Object> with(Map<String, Object> data, String key, Object value) {
        // A null data map gives a map holding only the new entry.
        Map<String, Object> ret = CollectionUtil.createMap();
        if (data != null) {
            ret.putAll(data);
        }
        // A key already in the data is overwritten but keeps its position: data {"success": false}
        // with success true gives {"success": true}.
        ret.put(key, value);
        return ret;
    }
}
