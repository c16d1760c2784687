/*
 * Holds the shared state and event plumbing for AppLovin MAX ad managers of one ad type: the
 * activity, a swappable advertising listener, a frequency controller, a placement-to-ad-unit map
 * with a "*" fallback, and an ad-unit-to-listener map. An instance built from configuration can be
 * passed to the copy constructor, optionally with an SDK, and the new instance then shares the
 * same holder and map references, so a listener, capping update or listener registration made
 * through one is seen by the other. Load results from EAMaxListener and revenue callbacks all go
 * through sendPlacementEvent, which logs and forwards a PlacementEvent to the current listener.
 * Most IAdvertising methods here are empty defaults that subclasses override.
 */
package csdk.gluads.max;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.FrequencyController;
import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.NullAdvertisingListener;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerBase implements IAdvertising
{
    /**
     * Lower-case placement names that count as test placements; isTestPlacement lower-cases its
     * input before looking it up here, and getTestNetwork maps each name to a network label.
     */
    final Set<String> testPlacementNames = new HashSet<>(Arrays.asList(new String[]{
            "adcolony",
            "admob",
            "applovin",
            "facebook", "fan",
            "googleadmanager", "gam",
            "ironsource",
            "mintegral",
            "tapjoy",
            "unity",
            "vungle"
    }));

    /**
     * Per-ad-unit listener that remembers which placements are waiting on a load, so one load
     * result can be reported to each of them; every event it sends carries mExtra with
     * mediationNetwork set to max.
     */
    protected class EAMaxListener extends EAPlacementListener
    {
        /**
         * The same map instance is passed with every event rather than a copy.
         */
        final Map<String, Object> mExtra = Common.createMap();
        /**
         * Guarded by synchronizing on the list itself in every method that touches it.
         */
        private final List<String> mLoadingPlacements;

        EAMaxListener()
        {
            mExtra.put("mediationNetwork", "max");
            mLoadingPlacements = new ArrayList<>();
        }

        public void addLoadingPlacement(String placement)
        {
            synchronized(mLoadingPlacements)
            {
                // The contains check keeps each placement at most once, so a placement loaded
                // twice before a result still gets one event per result.
                if(!mLoadingPlacements.contains(placement))
                {
                    mLoadingPlacements.add(placement);
                }
            }
        }

        public void clearLoadingPlacements()
        {
            synchronized(mLoadingPlacements)
            {
                mLoadingPlacements.clear();
            }
        }

        /**
         * Reports the event to every pending placement while holding the lock; the list is not
         * emptied here, only clearLoadingPlacements does that.
         */
        protected void sendLoadPlacementEvent(String eventName, Throwable error)
        {
            synchronized(mLoadingPlacements)
            {
                for(String p : mLoadingPlacements)
                { sendSinglePlacementEvent(p, eventName, error); }
            }
        }

        protected void sendSinglePlacementEvent(String placementName, String eventName, Throwable error)
        { EAMaxManagerBase.this.sendPlacementEvent(placementName, eventName, error, mExtra); }
    }

    /**
     * Keyed by the runtime class, so subclasses log under their own name.
     */
    protected final YLogger mLog = YLoggerFactory.getLogger(this.getClass());

    /**
     * Set only by the constructor that takes an SDK; instances from the other two constructors
     * leave it null.
     */
    private AppLovinSdk mSdk;
    private final Activity mActivity;
    private final AtomicReference<IAdvertisingListener> mListener;
    private final AtomicReference<FrequencyController> mFrequencyController;
    private final Map<String, String> mPlacementToAdUnitId;
    private final Map<String, EAMaxListener> mAdUnitIdToListener;
    private final AtomicReference<String> mDefaultAdUnitId;

    // copy constructor and init after it in successor

    public EAMaxManagerBase(EAMaxManagerBase xCopy)
    {
        // Copies references, not contents: both instances share one listener holder, frequency
        // controller holder, both maps and the default ad unit holder; mSdk is not copied.
        mActivity = xCopy.mActivity;
        mListener = xCopy.mListener;
        mFrequencyController = xCopy.mFrequencyController;
        mPlacementToAdUnitId = xCopy.mPlacementToAdUnitId;
        mAdUnitIdToListener = xCopy.mAdUnitIdToListener;
        mDefaultAdUnitId = xCopy.mDefaultAdUnitId;
    }

    public EAMaxManagerBase(String adType, Callable<Activity> activity, Map<String, String> placementToAdUnitId, Map<String, Object> capping)
    {
        mActivity = Common.call(activity);
        mListener = new AtomicReference<>(NullAdvertisingListener.INSTANCE);
        // The activity obtained from the callable has to be non-null here, since its application
        // context is read at once.
        mFrequencyController = new AtomicReference<>(new FrequencyController(adType, mActivity.getApplicationContext(), capping));
        mPlacementToAdUnitId = new ConcurrentHashMap<>();
        mAdUnitIdToListener = new ConcurrentHashMap<>();
        mDefaultAdUnitId = new AtomicReference<>();

        if(placementToAdUnitId != null)
        {
            // The "*" entry is removed from the caller's own map, so it becomes the fallback ad
            // unit and is never stored as a placement named "*"; a missing or empty value leaves
            // the default null.
            String defaultAdUnitId = placementToAdUnitId.remove("*");
            if(!TextUtils.isEmpty(defaultAdUnitId))
            { mDefaultAdUnitId.set(defaultAdUnitId); }

            synchronized(mPlacementToAdUnitId)
            { mPlacementToAdUnitId.putAll(placementToAdUnitId); }
        }
    }

    EAMaxManagerBase(@NonNull AppLovinSdk sdk, EAMaxManagerBase xCopy)
    {
        this(xCopy);
        mSdk = sdk;
    }

    /**
     * True once the shared frequency controller reports the placement's limit as reached.
     */
    protected boolean isCapped(@NonNull String placement)
    { return frequencyController().isLimitReached(placement); }

    // mAdUnitIdToListener

    protected void addListenerForAdUnitId(EAMaxListener listener, String adUnitId)
    {
        // Registering again for the same ad unit replaces the earlier listener.
        synchronized(mAdUnitIdToListener)
        { mAdUnitIdToListener.put(adUnitId, listener); }
    }

    protected EAMaxListener getListenerForAdUnitId(String adUnitId)
    {
        synchronized(mAdUnitIdToListener)
        { return mAdUnitIdToListener.get(adUnitId); }
    }

    @NonNull
    AppLovinSdk getSdk()
    { return mSdk; }

    Activity getActivity()
    { return mActivity; }

    protected IAdvertisingListener listener()
    { return mListener.get(); }

    FrequencyController frequencyController()
    { return mFrequencyController.get(); }

    /**
     * Looks up the placement, falling back to the "*" ad unit; with {"a":"u1"} and default "u0",
     * "a" gives "u1" and "b" gives "u0", and an empty mapped value also falls back. Without a "*"
     * entry an unknown placement yields null, and a null placement throws from ConcurrentHashMap.
     */
    String getAdUnitId(String placement)
    {
        String adUnitId = mPlacementToAdUnitId.get(placement);
        return TextUtils.isEmpty(adUnitId) ? mDefaultAdUnitId.get() : adUnitId;
    }

    /**
     * Builds a MAX revenue callback bound to one placement; each paid revenue sends showStarted
     * and then, only when sendImpressionData is true, a singularAdRevenueReport.
     */
    MaxAdRevenueListener makeRevenueListener(final String placement, @Nullable final Map<String, Object> extra, final boolean sendImpressionData)
    {
        return new MaxAdRevenueListener()
        {
            @Override
            public void onAdRevenuePaid(MaxAd ad)
            {
                sendImpressionInternal(placement, extra, ad);
                sendImpressionSingular(placement, ad);
            }

            private void sendImpressionInternal(String placement, @Nullable Map<String, Object> extra, MaxAd ad)
            {
                // A fresh map per callback leaves the caller's extra untouched; network is written
                // after extra, so it overrides any entry of that name.
                Map<String, Object> rdt = Common.createMap();
                if(extra != null)
                { rdt.putAll(extra); }
                rdt.put("network",  "max");

                // Without the flag, showStarted carries only extra and the network entry.
                if(sendImpressionData)
                {
                    rdt.put("servedByAdNetwork", ad.getNetworkName());
                    rdt.put("publisher_revenue", ad.getRevenue());
                    rdt.put("precision", ad.getRevenuePrecision());
                    rdt.put("max_show_placement", ad.getPlacement());
                    // creativeId is left out when MAX reports it null or empty.
                    if(!TextUtils.isEmpty(ad.getCreativeId()))
                    { rdt.put("creativeId", ad.getCreativeId()); }
                }

                EAMaxManagerBase.this.sendPlacementEvent(placement, "showStarted", null, rdt);
            }

            private void sendImpressionSingular(String placement, MaxAd ad)
            {
                if(!sendImpressionData)
                { return; }

                Map<String, Object> rdt = Common.createMap();
                rdt.put("ad_platform", "AppLovin");
                // Currency is a fixed label while the revenue value from MAX is passed through as
                // is.
                rdt.put("ad_currency", "USD");
                rdt.put("ad_revenue", ad.getRevenue());
                rdt.put("withAdUnitId", ad.getAdUnitId());
                rdt.put("withNetworkName", ad.getNetworkName());
                rdt.put("withAdType", ad.getFormat().getLabel());

                EAMaxManagerBase.this.sendPlacementEvent(placement, "singularAdRevenueReport", null, rdt);
            }
        };
    }

    /**
     * Logs at error level with the throwable when one is given, otherwise at debug level with the
     * event data, then notifies whichever listener is set at call time, NullAdvertisingListener by
     * default.
     */
    protected void sendPlacementEvent(String placement, String event, Throwable throwable, Map<String, Object> rdt)
    {
        if(throwable != null)
        { mLog.e(adType() + "." + event, "n", placement, "l", "max", "error", throwable); }
        else
        { mLog.d(adType() + "." + event, "n", placement, "l", "max", "extra", rdt); }

        listener().onPlacementEvent(new PlacementEvent(adType(), placement, event, throwable, rdt));
    }

    /**
     * The base returns null, so events from a plain base instance carry no ad type;
     * EAMaxManagerProxy overrides this.
     */
    protected String adType()
    { return null; }

    /**
     * Matching ignores case through Locale.US lower-casing; a null placement throws.
     */
    boolean isTestPlacement(String placement)
    { return testPlacementNames.contains(placement.toLowerCase(Locale.US)); }

    /**
     * For example "FAN" lower-cases to "fan" and gives FACEBOOK_NETWORK, while "applovin" and any
     * unlisted name keep the default label.
     */
    String getTestNetwork(String placement)
    {
        String network = "APPLOVIN_NETWORK";
        switch(placement.toLowerCase(Locale.US))
        {
            case "adcolony":
                network = "ADCOLONY_NETWORK";
                break;
            case "admob":
                network = "ADMOB_NETWORK";
                break;
            case "facebook":
            case "fan":
                network = "FACEBOOK_NETWORK";
                break;
            case "googleadmanager":
            case "gam":
                network = "GOOGLE_AD_MANAGER_NETWORK";
                break;
            case "ironsource":
                network = "IRONSOURCE_NETWORK";
                break;
            case "mintegral":
                network = "MINTEGRAL_BIDDING";
                break;
            case "tapjoy":
                network = "TAPJOY_NETWORK";
                break;
            case "unity":
                network = "UNITY_NETWORK";
                break;
            case "vungle":
                network = "VUNGLE_NETWORK";
                break;
        }
        return network;
    }

    // IAdvertising

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener)
    { mListener.set(null == listener ? NullAdvertisingListener.INSTANCE : listener); }

    /**
     * Goes to the shared controller, so every instance built by copying this one sees the new
     * limits.
     */
    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> params)
    { frequencyController().update(params); }

    /**
     * Default answers: not loaded, no reward, and no action for the rest.
     */
    @Override public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { return false; }
    @Override public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public Reward getReward(@NonNull String adType, @NonNull String placement) { return null; }
    @Override public void setCustomProperties(@Nullable Map<String, Object> properties) { }
    @Override public void internal_updateRewardList(@NonNull Map<String, Object> rewards) { }
    @Override public void internal_updateCrossPromotion(@NonNull String adType, @NonNull Map<String, Object> promotion, @Nullable Map<String, Object> eaSettings) { }
    @Override public void internal_updatePrivacyStatus(PrivacyStatus privacyInfo) { }
    @Override public void setUserIdentifier(@Nullable String id, @Nullable Map<String, Object> extensions) { }
    @Override public void internal_setGemsData(@Nullable String data, @Nullable Map<String, Object> extensions) { }
    @Override public void internal_onNewSession() { }
    @Override public void onAdvertisementImpression(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public void onAdvertisementClick(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void destroy() { }
}
