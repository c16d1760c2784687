package com.nordanix.plugins.gluanalytics;

import android.content.Context;

import com.nordanix.plugins.gluanalytics.eventbus.GluAnalyticsEventHandler;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;

import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.util.Common;

/** Starts analytics and joins it to the shared event bus. */
public class GluAnalyticsFactory {
    private final Context mApplicationContext;

    public GluAnalyticsFactory(Context applicationContext) {
        Common.require(applicationContext != null, "context == null");
        mApplicationContext = applicationContext.getApplicationContext();
    }

    /**
     * The handler is subscribed before Analytics announces itself, so "initialized" and the ids
     * go out on the bus.
     */
    public Analytics createAnalytics(String appName, String environment) {
        StringStore.init(mApplicationContext);
        Analytics ret = new Analytics(mApplicationContext, appName, environment);
        ret.init(GluAnalyticsEventHandler.subscribe(GluEventBus.SHARED, GluEventBus.GLOBAL_TOKEN, ret));
        return ret;
    }
}
