/*
 * Callbacks for init, teardown, Firebase events and push tokens; GluAppTrackingEventHandler
 * publishes each one as a bus event.
 */
package csdk.gluapptracking.eventbus;

import java.util.Map;

public interface IAppTrackingInternalCallback {
    void onInit(String version);
    void onDestroy();
    void publishFirebaseEvent(String eventName, Map<String, Object> data);
    void publishPushToken(String token);
}
