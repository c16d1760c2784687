package com.nordanix.plugins.gluanalytics;

/**
 * What Analytics reports back to its host; GluAnalyticsEventHandler publishes each onto the
 * event bus.
 */
public interface IAnalyticsCallback {
    void onInit(String analyticsDeviceId, String analyticsSource, String revenueId, String gaid, String android_id, String appSetId, String revSDKVersion);

    void onDestroy();

    void onUserIdChanged(String userId, String revId);

    void recordAnalyticsRequest(String association, String fieldName, String mapKeyName, String fieldType, String fieldValue, String writeOperation, String requestId);

    void onUpdateSessionId();

    void setPushToken(String pushToken);
}
