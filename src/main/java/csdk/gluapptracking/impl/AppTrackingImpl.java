/*
 * Fans each tracking call out to a set of keyed handler objects, so they act as one composite
 * tracker. The constructor copies the handler map. init then gives the shared internal callback to
 * every handler and installs an activity-lifecycle listener whose resume and pause events go
 * through onResume and onPause. Privacy updates take a separate path: setCustomProperties can
 * build a PrivacyStatus from the property map and hand it to the registered privacy listeners
 * rather than to the handlers. destroy tears all of this down and relies on init having run first.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking
{
    private Application mApplication;
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;

    /**
     * Keyed handlers. The constructor copies the caller's entries in, so later changes to the
     * caller's map do not alter this set; destroy empties it.
     */
    private final Map<String, IGluAppTracking> mHandlers = Common.createMap();
    /**
     * Held by reference, not copied. Entries may be null and are skipped when listeners are
     * notified.
     */
    private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    /**
     * When true, setCustomProperties still forwards the map to every handler but builds no
     * PrivacyStatus from it.
     */
    private final boolean mDisableCustomPrivacyFlags;

    /**
     * Set only by init, which is why destroy checks it for null before notifying it.
     */
    private IAppTrackingInternalCallback mCallback;

    public AppTrackingImpl(Application application, Map<String, IGluAppTracking> handlers, @NonNull List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers,
            boolean disableCustomPrivacyFlags)
    {
        mHandlers.putAll(handlers);

        mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;
        mApplication = application;
        mDisableCustomPrivacyFlags = disableCustomPrivacyFlags;
    }

    public void init(IAppTrackingInternalCallback callback)
    {
        // Every handler must also implement the internal interface, or this cast throws
        // ClassCastException before the callback and lifecycle listener are set.
        for(IGluAppTracking item : mHandlers.values())
        {
            ((IGluAppTrackingInternal)item).init(callback);
        }

        mCallback = callback;

        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mApplication, new IAction2<String, Activity>()
        {
            @Override
            public void apply(String event, Activity activity)
            {
                // Only these two event names are acted on; any other lifecycle event string passed
                // here is ignored.
                if("onApplicationResumed".equals(event))
                {
                    onResume();
                }
                else if("onApplicationPaused".equals(event))
                {
                    onPause();
                }
            }
        });
    }

    @Override
    public void destroy()
    {
        // Handlers are destroyed first, then the map is cleared so later tracking calls reach no
        // handler, and only then is the callback told.
        for(IGluAppTracking item : mHandlers.values())
        {
            item.destroy();
        }

        mHandlers.clear();

        if(null != mCallback)
        {
            mCallback.onDestroy();
        }

        // Assumes init has run; without it this field is null and the call throws
        // NullPointerException.
        mActivityLifeCycleCallbacks.destroy();
        mActivityLifeCycleCallbacks = null;

        mApplication = null;
    }

    @Override
    public void trackRevenue(String currencyType, double amount, Map<String, Object> data)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.trackRevenue(currencyType, amount, data);
        }
    }

    @Override
    public void trackRevenueInUsd(String item, double amount, Map<String, Object> data)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.trackRevenueInUsd(item, amount, data);
        }
    }

    @Override
    public void logEvent(String event)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.logEvent(event);
        }
    }

    @Override
    public void logEvent(String event, Map<String, Object> data)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.logEvent(event, data);
        }
    }

    @Override
    public void onPause()
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.onPause();
        }
    }

    @Override
    public void onResume()
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.onResume();
        }
    }

    @Override
    public void setPushToken(String token)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.setPushToken(token);
        }
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overwrite)
    {
        // A null or empty key stops here, so no handler receives it.
        if(TextUtils.isEmpty(key))
        {
            return;
        }

        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.setGlobalProperty(key, value, overwrite);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> data)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.setCustomProperties(data);
        }

        // Each flag is read with false as its default, so a map holding only gdprApplies=true
        // yields a status where GDPR applies but consent, CCPA, opt-out and under-age are all
        // false.
        if(!mDisableCustomPrivacyFlags)
        {
            Boolean bTagGDPR = ConfigUtil.getBoolean(data, "gdprApplies", false);
            Boolean bGdprConsent = ConfigUtil.getBoolean(data, "hasConsent", false);
            Boolean bCCPA = ConfigUtil.getBoolean(data, "ccpaApplies", false);
            Boolean bCCPAOptout = ConfigUtil.getBoolean(data, "ccpaOptOut", false);
            Boolean bUnderAge = ConfigUtil.getBoolean(data, "underAgeUser", false);
            PrivacyStatus status = new PrivacyStatus(bTagGDPR, bGdprConsent, bCCPA, bCCPAOptout, bUnderAge);
            // The status goes to the privacy listeners through internal_updatePrivacyStatus, not
            // to the handlers.
            internal_updatePrivacyStatus(status);
        }
    }

    @Override
    public void internal_SetRevID(String revId)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.internal_SetRevID(revId);
        }
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status)
    {
        // Listeners are notified in list order; the handlers' own internal_updatePrivacyStatus
        // methods are not called from here.
        for(IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers)
        {
            if(null != handler)
            {
                handler.apply(status);
            }
        }
    }

    @Override
    public void internal_logAdRevenueInUSD(double amountInUSD)
    {
        for(IGluAppTracking handler : mHandlers.values())
        {
            handler.internal_logAdRevenueInUSD(amountInUSD);
        }
    }
}
