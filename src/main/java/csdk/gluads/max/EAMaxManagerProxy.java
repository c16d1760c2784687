/*
 * Stands in for a MAX manager of one ad type until the AppLovin SDK is ready: it keeps the
 * configuration, user id and gems data, and answers load and show with failure events. Once an SDK
 * exists, createManager builds the rewarded or interstitial manager, passing itself and the stored
 * settings, and replays any stored user id or gems data into the rewarded one; other ad types get
 * a DummyAdvertising. Other IAdvertising calls are ignored here, including frequency updates that
 * the base would apply.
 */
package csdk.gluads.max;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.sdk.AppLovinSdk;

import csdk.gluads.IAdvertising;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.impl.DummyAdvertising;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class EAMaxManagerProxy extends EAMaxManagerBase
{
    /**
     * Returned by adType(), so it selects the branch in createManager and labels every event.
     */
    private final String mAdType;
    private final String mSeparator;
    private final Map<String, Object> mRewards;
    private final boolean mShouldSendImpressionData;

    /**
     * Each setter stores its value and sets the other field to "", so after either one is called
     * both are non-null and createManager replays both, user id first and gems data second.
     */
    private AtomicReference<String> mUserId;
    private AtomicReference<String> mGemsData;
    private boolean mIsLoadedIgnoreFrequencyCapping;

    public EAMaxManagerProxy(String adType, Callable<Activity> activity, Map<String, String> placementToAdUnitId,
                             Map<String, Object> capping, String separator,
                             Map<String, Object> rewards, boolean shouldSendImpressionData,
                             boolean isLoadedIgnoreFrequencyCapping)
    {
        super(adType, activity, placementToAdUnitId, capping);

        mAdType = adType;

        mSeparator = separator;

        // Rewards are copied into a map of its own; a null argument leaves it empty.
        mRewards = new ConcurrentHashMap<>();
        if(rewards != null)
        { synchronized(mRewards) { mRewards.putAll(rewards); } }

        mUserId = new AtomicReference<>();
        mGemsData = new AtomicReference<>();

        mShouldSendImpressionData = shouldSendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    @Override
    protected String adType()
    { return mAdType; }

    /**
     * Separator and rewards stay null in this form, so a rewarded manager created from it receives
     * nulls for both.
     */
    public EAMaxManagerProxy(String adType, Callable<Activity> activity, Map<String, String> placementToAdUnitId,
                             Map<String, Object> capping, boolean shouldSendImpressionData,
                             boolean isLoadedIgnoreFrequencyCapping)
    {
        super(adType, activity, placementToAdUnitId, capping);

        mAdType = adType;

        // interstitial
        mSeparator = null;
        mRewards = null;

        mUserId = new AtomicReference<>();
        mGemsData = new AtomicReference<>();

        mShouldSendImpressionData = shouldSendImpressionData;
        mIsLoadedIgnoreFrequencyCapping = isLoadedIgnoreFrequencyCapping;
    }

    /**
     * For "rewardedInterstitial" it returns an EAMaxRVManager, for "interstitial" an
     * EAMaxInterstitialManager, and for any other type a DummyAdvertising; a null ad type throws
     * in the string switch.
     */
    public IAdvertising createManager(AppLovinSdk sdk)
    {
        switch(adType())
        {
            case "rewardedInterstitial":
            {
                EAMaxRVManager rvManager = new EAMaxRVManager(sdk, this, mSeparator, mRewards, mShouldSendImpressionData, mIsLoadedIgnoreFrequencyCapping);

                // A null field means its setter was never called, so nothing is replayed for it.
                String userId = mUserId.get();
                if(userId != null)
                { rvManager.setUserIdentifier(userId, null); }

                String gemsData = mGemsData.get();
                if(gemsData != null)
                { rvManager.internal_setGemsData(gemsData, null); }

                return rvManager;
            }
            case "interstitial": return new EAMaxInterstitialManager(sdk, this, mShouldSendImpressionData, mIsLoadedIgnoreFrequencyCapping);
        }

        return new DummyAdvertising();
    }

    @Override
    public void load(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra)
    {
        // The failure is reported at once with the caller's extra as event data; nothing is
        // queued, so no load happens later on its own.
        sendPlacementEvent(placement, "loadFinished", new IllegalArgumentException("SDK is initializing."), extra);
    }

    @Override
    public void show(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extra)
    {
        sendPlacementEvent(placement, "showFinished", new IllegalArgumentException("SDK is initializing."), extra);
    }

    @Override
    public void setUserIdentifier(@Nullable String userId, @Nullable Map<String, Object> extra)
    {
        // Blanking gems data before storing the user id keeps the two fields from both holding
        // values from earlier calls.
        mGemsData.set("");
        mUserId.set(userId);
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra)
    {
        mUserId.set("");
        mGemsData.set(gemsData);
    }

    @Override public boolean isLoaded(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { return false; }
    @Override public void discard(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public Reward getReward(@NonNull String adType, @NonNull String placement) { return null; }
    @Override public void setCustomProperties(@Nullable Map<String, Object> properties) { }
    @Override public void internal_updateRewardList(@NonNull Map<String, Object> rewards) { }
    @Override public void internal_updateCrossPromotion(@NonNull String adType, @NonNull Map<String, Object> promotion, @Nullable Map<String, Object> eaSettings) { }
    @Override public void internal_updatePrivacyStatus(PrivacyStatus privacyInfo) { }
    /**
     * Frequency updates are dropped here, unlike the base class, which passes them to the shared
     * controller.
     */
    @Override public void internal_updateAdsFrequency(@NonNull Map<String, Object> params) { }
    @Override public void internal_onNewSession() { }
    @Override public void onAdvertisementImpression(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public void onAdvertisementClick(@NonNull String adType, @NonNull String placement, @Nullable Map<String, Object> extensions) { }
    @Override public void onResume() { }
    @Override public void onPause() { }
    @Override public void destroy() { }
}
