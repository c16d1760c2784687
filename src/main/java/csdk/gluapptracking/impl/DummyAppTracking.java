/*
 * Implements every tracking and internal method as an empty body. Any call made on it, including
 * init and destroy, has no effect and keeps no state.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;

import java.util.Map;

/**
 * Because it implements the internal interface as well, it passes the cast that the composite
 * tracker applies to each handler during init.
 */
public class DummyAppTracking implements IGluAppTracking, IGluAppTrackingInternal
{
    @Override
    public void init(IAppTrackingInternalCallback callback)
    {
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public void trackRevenue(String currencyType, double amount, Map<String, Object> data)
    {
    }
    
    @Override
    public void trackRevenueInUsd(String item, double amount, Map<String, Object> data)
    {
    }

    @Override
    public void logEvent(String event)
    {
    }

    @Override
    public void logEvent(String event, Map<String, Object> data)
    {
    }

    @Override
    public void onPause()
    {
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void setPushToken(String token){}

    @Override
    public void setGlobalProperty(String key, String value, boolean overwrite){}

    @Override
    public void setCustomProperties(Map<String, Object> data)
    {
        
    }

    @Override
    public void internal_SetRevID(String revId)
    {
    }
    
    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status)
    {
    }

    @Override
    public void internal_logAdRevenueInUSD(double amountInUSD)
    {
    }
}
