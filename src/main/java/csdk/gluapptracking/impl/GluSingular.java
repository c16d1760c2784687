/*
 * Forwards tracking calls to the Singular SDK, which init configures with the stored key and
 * secret and then starts. Event logging passes through an exclusion list that the constructor
 * always extends with two virtual-currency event names, and events with data are serialized to
 * JSON for the SDK. Ad revenue arrives two ways: through internal_logAdRevenueInUSD as a custom
 * revenue amount, and, after handleAdRevenueEvents subscribes this object to an event bus, as
 * report events whose extra map is turned into SingularAdData. destroy only undoes that
 * subscription.
 */
package csdk.gluapptracking.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;
import com.singular.sdk.SingularConfig;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.GluEventBus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.JsonUtil;
import csdk.gluapptracking.util.log.YLogger;
import csdk.gluapptracking.util.log.YLoggerFactory;
import csdk.gluapptracking.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GluSingular implements IGluAppTracking, IGluAppTrackingInternal, GluEventBus.IEventHandler
{
	public GluSingular(Context applicationContext, String apiKey, String apiSecret, boolean isDebug, boolean sendRevID, String notificationService, List<Object> eventExclusionList, boolean reportAdRevenue)
	{
		YLoggers.ctor(mLog, applicationContext, apiKey, isDebug);
		this.mApplicationContext = applicationContext.getApplicationContext();
		this.mApiKey = apiKey;
		this.mApiSecret = apiSecret;
		this.mIsDebug = isDebug;
		this.mSendRevID = sendRevID;
		this.mNotificationService = notificationService;

		mEventExclusionList = eventExclusionList;
		if(mEventExclusionList == null)
		{
			mEventExclusionList = new ArrayList<Object>();
		}
		// These names are appended to the list passed in, so the caller's own list is modified; a
		// null list is first replaced with a new one.
		mEventExclusionList.add("spend_virtual_currency");
		mEventExclusionList.add("earn_virtual_currency");

		mShouldLogAdRevenue = reportAdRevenue;
	}

	private static final String ID_HANDLER = "@csdk.gluAppTracking.singular";
	private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";

	private final YLogger mLog = YLoggerFactory.getLogger(GluSingular.class);
	
	private final String mApiKey;
	private final String mApiSecret;
	private final boolean mIsDebug;
	private final boolean mSendRevID;
	private final Context mApplicationContext;
	private final String mNotificationService;
	private List<Object> mEventExclusionList;
	private final boolean mShouldLogAdRevenue;
	
	/**
	 * Subscription token and bus from handleAdRevenueEvents. Both stay null until it runs, which
	 * is why destroy checks the bus first.
	 */
	private Object mToken;
	private GluEventBus mEventBus = null;

	@Override
	public void init(IAppTrackingInternalCallback callback)
	{
		SingularConfig config = new SingularConfig( mApiKey, mApiSecret );

		// Debug mode turns on SDK logging at Log.DEBUG level; otherwise the config keeps its
		// default logging settings.
		if(mIsDebug)
		{
			config.enableLogging = true;
			config.logLevel = Log.DEBUG;
		}
		
		Singular.init(mApplicationContext, config);
		callback.onInit("3.1.0-f4b4c66");
	}

	@Override
	public void destroy()
	{
		if(null != mEventBus)
		{
			mEventBus.unsubscribe(mToken);
		}
	}

	@Override
	public void trackRevenue(String currencyType, double amount, Map<String, Object> data)
	{
		YLoggers.method(mLog, currencyType, amount, data);
		
		if(null == data)
		{
			data = new HashMap<String, Object>();
		}
		
		Singular.revenue(currencyType, amount, data);
	}
	
	@Override
	public void trackRevenueInUsd(String item, double amount, Map<String, Object> data)
	{
		YLoggers.method(mLog, item, amount, data);
		
		// A non-null map is changed in place. Example: item gold_pack with empty data sends
		// {iap_pack: gold_pack} in USD, while an existing iap_pack value is kept.
		if(null == data)
		{
			data = new HashMap<String, Object>();
		}

		if(!data.containsKey("iap_pack"))
		{
			data.put("iap_pack", item);
		}

		Singular.revenue("USD", amount, data);
	}

	private boolean excludeEvent(String event)
	{
		if(mEventExclusionList != null)
		{
			int iLen = mEventExclusionList.size();
			for(int i = 0; i < iLen; i++)
			{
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
		
		Singular.event(event);
	}

	@Override
	public void logEvent(String event, Map<String, Object> data)
	{
		if(excludeEvent(event))
		{
			return;
		}

		YLoggers.method(mLog, event, data);

		try
		{
			// Data goes through a JSON string into a JSONObject. A JSONException is only logged,
			// so that event is not sent.
			String json = JsonUtil.toJson(data);
			JSONObject jsonObj = new JSONObject(json);
			Singular.eventJSON(event, jsonObj);
		}
		catch(JSONException e)
		{
			mLog.e("LOG.EVENT.ERROR", "singular", null, "m", "error logging event with extra data");
		}
	}
	
	@Override
	public void onPause()
	{
		// Lifecycle calls reach the SDK only below API 14; on newer devices these methods do
		// nothing.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
			Singular.onActivityPaused();
		}
	}

	@Override
	public void onResume()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			Singular.onActivityResumed();
		}
	}

	@Override
	public void setPushToken(String token)
	{
		YLoggers.method(mLog, token);

		// Names compare case-insensitively, so FCM and fcm both match, and any other name leaves
		// the token unsent. mNotificationService must be non-null here.
		if(this.isFcm())
		{
			Singular.setFCMDeviceToken(token);
		}
		else if (this.isGcm())
		{
			Singular.setGCMDeviceToken(token);
		}
	}

	private boolean isFcm()
	{
		return this.mNotificationService.equalsIgnoreCase("fcm");
	}

	private boolean isGcm()
	{
		return this.mNotificationService.equalsIgnoreCase("gcm");
	}
	
	@Override
	public void setGlobalProperty(String key, String value, boolean overwrite)
	{
		Singular.setGlobalProperty(key, value, overwrite);
	}

	@Override
	public void setCustomProperties(Map<String, Object> data)
	{
	}
	
	@Override
	public void internal_SetRevID(String revId)
	{
		// With sending disabled, an empty string is passed in place of the revId.
		if(mSendRevID)
		{
			YLoggers.method(mLog, revId);
			Singular.setCustomUserId(revId);
		}
		else
		{
			Singular.setCustomUserId("");
		}
	}

	@Override
	public void internal_logAdRevenueInUSD(double amountInUSD)
	{
		// When enabled, the amount is reported in USD as custom revenue under a fixed name; debug
		// mode logs either outcome.
		if (mShouldLogAdRevenue)
		{
			if (mIsDebug) mLog.d("SINGULAR.AD.REVENUE", null, null, "v", amountInUSD);
			Singular.customRevenue("glu_ad_revenue", "USD", amountInUSD);
		}
		else
		{
			if (mIsDebug) mLog.d("SINGULAR.AD.REVENUE", null, null, "disabled", Boolean.TRUE);
		}
	}
	
	@Override
    public void internal_updatePrivacyStatus(PrivacyStatus status)
    {
    } 

	//=================================================================================
	// Singular Ad Revenue
	//=================================================================================
	public void handleAdRevenueEvents(GluEventBus eventBus)
	{
		YLoggerFactory.getLogger("GluSingular").d("Register ad revenue listener", null, null, null, null);

		this.mEventBus = eventBus;
		// The returned token is kept so that destroy can unsubscribe, and only the
		// CHANNEL_SINGULAR_EVT channel is requested.
		this.mToken = eventBus.subscribe(GluEventBus.GLOBAL_TOKEN, ID_HANDLER,
				Arrays.asList(CHANNEL_SINGULAR_EVT), this);
	}

	@Override
	public void handleEvent(GluEventBus eventBus, Object sender, String handlerId,
			GluEventBus.Event evt)
	{
		final Map<String, Object> data = evt.data;

		// Events on other channels are ignored, but an unknown action on this channel throws
		// UnsupportedOperationException.
		if(CHANNEL_SINGULAR_EVT.equals(evt.channel))
		{
			if(evt.action.equals("singularAdRevenueReport"))
			{
				// A report with no extra map is dropped without logging.
				Map<String, Object> revenueInfo= ConfigUtil.getMap(data ,"extra", null);
				if (revenueInfo != null)
				{
					logAdRevenue(revenueInfo);
				}
			}
			else
			{
				throw new UnsupportedOperationException();
			}
		}
	}

	private static void logAdRevenue(Map<String, Object> map)
	{
		String _adPlatform = ConfigUtil.getString(map, "ad_platform", null);
		String _adCurrency = ConfigUtil.getString(map, "ad_currency", null);
		double _adRevenue = ConfigUtil.getDouble(map, "ad_revenue", 0);
		// All three fields are required, and a missing revenue reads as 0, so it is rejected like
		// a real zero. Example: {ad_platform: P, ad_currency: USD, ad_revenue: 0.02} is sent,
		// while the same map with ad_revenue 0 is only logged.
		if (_adPlatform != null && _adCurrency !=null&& _adRevenue!=0)
		{
			SingularAdData singularAdData = new SingularAdData(_adPlatform, _adCurrency, _adRevenue);

			// Each optional field below is attached only when it is present under its
			// with-prefixed key.
			String adUnitId = ConfigUtil.getString(map, "withAdUnitId", null);
			if (adUnitId != null)
				singularAdData.withAdUnitId(adUnitId);

			String adUnitName = ConfigUtil.getString(map, "withAdUnitName",null);
			if (adUnitName != null)
				singularAdData.withAdUnitName(adUnitName);

			String impressionId = ConfigUtil.getString(map, "withImpressionId",null);
			if (impressionId != null)
				singularAdData.withImpressionId(impressionId);

			String networkName = ConfigUtil.getString(map, "withNetworkName",null);
			if (networkName != null)
				singularAdData.withNetworkName(networkName);

			String placementName = ConfigUtil.getString(map, "withAdPlacementName",null);
			if (placementName != null)
				singularAdData.withAdPlacementName(placementName);

			String adType = ConfigUtil.getString(map, "withAdType", null);
			if (adType != null)
				singularAdData.withAdType(adType);

			YLoggerFactory.getLogger("GluSingular").d("SINGULAR.AD.REVENUEINFO", null, null, "v", singularAdData.toString());
			Singular.adRevenue(singularAdData);
		}
		else
		{
			YLoggerFactory.getLogger("GluSingular").d("SINGULAR.AD.REVENUEINFO.ERROR", null, null, "v", map);
		}
	}
}
