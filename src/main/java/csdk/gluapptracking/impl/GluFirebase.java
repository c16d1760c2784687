/*
 * Turns tracking calls into events published through the shared internal callback, dropping any
 * event whose name is on an exclusion list. init stores the callback, and both logEvent overloads
 * depend on it, so init must come first. Revenue in USD is reshaped into a parameter map and sent
 * as a trackRevenue event. trackRevenue and the remaining methods do nothing.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.List;
import java.util.Map;

public class GluFirebase implements IGluAppTracking, IGluAppTrackingInternal
{
    private final YLogger mLog = YLoggerFactory.getLogger(GluFirebase.class);

    private IAppTrackingInternalCallback mCallback;
    /**
     * Names of events to drop. Entries must be Strings, because excludeEvent casts each one. A
     * null list means nothing is excluded.
     */
    private final List<Object> mEventExclusionList;
    
    public GluFirebase(List<Object> eventExclusionList)
    {
        mEventExclusionList = eventExclusionList;
    }

    @Override
    public void init(IAppTrackingInternalCallback callback)
    {
        mCallback = callback;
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
        YLoggers.method(mLog, item, amount, data);

        // Example: item null, amount 4.99 and data {sku: x, level: 3} give {price: 4.99, sku:
        // anonymous, level: 3}, because caller keys never replace price or sku.
        Map<String, Object> param = Common.createMap();
        param.put("price", amount);
        param.put("sku", item == null ? "anonymous" : item);

        if(data != null)
        {
            for(String key : data.keySet())
            {
                if(!param.containsKey(key))
                    param.put(key, data.get(key));
            }
        }

        // Goes through logEvent, so an exclusion entry named trackRevenue suppresses revenue as
        // well.
        logEvent("trackRevenue", param);
    }

    private boolean excludeEvent(String event)
    {
        if(mEventExclusionList != null)
        {
            int iLen = mEventExclusionList.size();
            for(int i = 0; i < iLen; i++)
            {
                // The match is exact and case-sensitive, and a null event never matches.
                if(((String)mEventExclusionList.get(i)).equals(event))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public void logEvent(String event)
    {
    	if(excludeEvent(event))
    	{
    		return;
    	}
    	
        YLoggers.method(mLog, event);

        // Throws NullPointerException if init has not yet set the callback.
        mCallback.publishFirebaseEvent(event, null);
    }

    @Override
    public void logEvent(String event, Map<String, Object> data)
    {
    	if(excludeEvent(event))
    	{
    		return;
    	}
    	
        YLoggers.method(mLog, event, data);

        mCallback.publishFirebaseEvent(event, data);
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
