package csdk.gluapptracking.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Turns the activities' lifecycle into application-wide events: "onApplicationResumed" when an
 * activity resumes while none was resumed, "onApplicationPaused" when the last resumed one
 * pauses. Registers itself on construction; destroy unregisters it.
 */
public class GluActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final Application mApplication;
    private final IAction2<String, Activity> mListener;
    private int mResumedCount;

    public GluActivityLifecycleCallbacks(Application application, IAction2<String, Activity> listener) {
        mApplication = application;
        mListener = listener;
        mApplication.registerActivityLifecycleCallbacks(this);
    }

    public void destroy() {
        mApplication.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (mResumedCount++ == 0) {
            mListener.apply("onApplicationResumed", activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // An activity that resumed before registration is not counted, so its pause is ignored.
        if (mResumedCount > 0 && --mResumedCount == 0) {
            mListener.apply("onApplicationPaused", activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
