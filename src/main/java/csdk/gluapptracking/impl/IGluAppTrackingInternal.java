package csdk.gluapptracking.impl;

import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

/**
 * Implemented by every tracking handler: AppTrackingImpl.init hands each one the callback that
 * reports back onto the event bus.
 */
public interface IGluAppTrackingInternal {
    void init(IAppTrackingInternalCallback callback);
}
