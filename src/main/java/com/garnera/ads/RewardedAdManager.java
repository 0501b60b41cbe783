package com.garnera.ads;

import android.app.Activity;
import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This manages the loading and unloading of the rewarded ad
 */
public class RewardedAdManager {
    /**
     * All state is static. The map holds one MaxRewardedAd per ad unit id, while activity and both
     * callbacks are single slots that the latest caller overwrites.
     */
    private static Map<String, MaxRewardedAd> rewardedAds = new HashMap<>();
    private static Activity activity = null;
    private static String rewardedAdUnitId = null;
    private static int rewardAmount = 0;
    private static Map<String, Integer> retryCounts = new HashMap<>();

    /**
     * The map is returned raw, so callers cast its values to Integer.
     */
    static Map getRetryCounts() {
        return retryCounts;
    }

    private static RewardGrantedCallback rewardGrantedCallback = null;
    private static RewardLoadCallback rewardLoadCallback = null;

    /**
     * This is invoked to get the current rewarded id placed for displaying rewarded ad
     *
     * @return
     */
    static String getRewardedAdUnitId() {
        return rewardedAdUnitId;
    }

    /**
     * This is invoked to create the rewarded ad.
     *
     * @param adUnitId The adunit id
     * @param activity The activity
     */
    private static void createRewardedAd(String adUnitId, Activity activity) {
        MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
        // One shared listener serves every ad unit and tells them apart by ad unit id.
        rewardedAd.setListener(rewardedAdListener);

        rewardedAds.put(adUnitId, rewardedAd);

        // Load the first rewarded ad
        loadAd(activity, rewardedAd);
    }

    /**
     * This is invoked to check whether rewarded is ready to be displayed
     *
     * @param adUnitId The rewarded ad unit
     * @return <b>true</b> if it is ready or <b>false</b> if otherwise
     */
    public static boolean isRewardedAdReady(String adUnitId) {
        MaxRewardedAd rewardedAd = rewardedAds.get(adUnitId);
        return (rewardedAd != null && rewardedAd.isReady());
    }

    /**
     * This is invoked to load the rewarded ad.
     *
     * @param activity         The activity
     * @param rewardLoadCallback The callback to know success or failure of ad load
     */
    public static void loadRewardedAd(String adUnitId, Activity activity, RewardLoadCallback rewardLoadCallback) {
        RewardedAdManager.activity = activity;
        // This callback is shared by all units. It fires once, for the next load result of any
        // unit.
        RewardedAdManager.rewardLoadCallback = rewardLoadCallback;
        MaxRewardedAd ad = rewardedAds.get(adUnitId);
        if (ad != null) {
            // An ad that is already ready is not reloaded, so this call does not invoke the
            // callback.
            if (!isRewardedAdReady(adUnitId)) {
                // The stored ad is pointed at the current activity before it reloads.
                MaxRewardedAd.updateActivity(activity);
                loadAd(activity, ad);
            }
        } else {
            createRewardedAd(adUnitId, activity);
        }
    }

    /**
     * This is invoked to load the rewarded video ad
     *
     * @param activity The acvitity
     * @param ad       The rewarded ad
     */
    private static void loadAd(Activity activity, MaxRewardedAd ad) {
        // Skipped for an unknown unit (null ad) or before the SDK is initialized.
        if (ad != null && AppLovinSdk.getInstance(activity).isInitialized()) {
            ad.loadAd();
        }
    }

    /**
     * This is invoked to show the reward ad
     *
     * @param rewardGrantedCallback This provides the reward status considering whether it is was granted
     *                              or abandoned.
     */
    public static void showRewardedAd(String adUnitId, RewardGrantedCallback rewardGrantedCallback) {
        // Stored before showing so onAdHidden can deliver the result. An unknown ad unit id shows
        // nothing.
        RewardedAdManager.rewardGrantedCallback = rewardGrantedCallback;
        MaxRewardedAd ad = rewardedAds.get(adUnitId);
        if (ad != null) {
            ad.showAd();
        }
    }

    /**
     * This listener listens to interaction events for the rewarded ad
     */
    private static MaxRewardedAdListener rewardedAdListener = new MaxRewardedAdListener() {
        @Override
        public void onRewardedVideoStarted(MaxAd ad) {
        }

        @Override
        public void onRewardedVideoCompleted(MaxAd ad) {
        }

        @Override
        public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
            // Rewarded ad was displayed and user should receive the reward
            // This state is passed on in "onAdHidden()"
            rewardedAdUnitId = ad.getAdUnitId();
            // Kept until onAdHidden, which reports it.
            rewardAmount = reward.getAmount();
            // If the reward amount is zero, provide 2 credits.
            if (rewardAmount == 0) {
                rewardAmount = 2;
            }
        }

        @Override
        public void onAdLoaded(final MaxAd ad) {
            if (rewardLoadCallback != null) {
                rewardLoadCallback.onLoadResult(ad.getAdUnitId(), true);
            }
            // Cleared so the callback fires only once.
            rewardLoadCallback = null;
            // Reset retry attempt
            retryCounts.put(ad.getAdUnitId(), 0);
        }

        @Override
        public void onAdDisplayed(final MaxAd ad) {
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            // Rewarded ad failed to load
            // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)

            if (rewardLoadCallback != null) {
                rewardLoadCallback.onLoadResult(adUnitId, false);
            }
            rewardLoadCallback = null;
            Integer retryCount = (Integer) getRetryCounts().get(adUnitId);
            if (retryCount == null) {
                retryCount = 0;
            }
            getRetryCounts().put(adUnitId, retryCount + 1);
            // Uses the count from before the increment: the first failure waits 2^0 = 1 s, then 2,
            // 4 and so on, reaching the 64 s cap from the seventh failure on.
            long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));

            final String finalAdUnit = adUnitId;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Looked up again when the retry runs; a unit with no ad gets no load.
                    MaxRewardedAd ad = rewardedAds.get(finalAdUnit);
                    loadAd(activity, ad);
                }
            }, delayMillis);
        }

        @Override
        public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
            // Rewarded ad failed to display; load the next ad and report no reward.
            MaxRewardedAd rewardedAd = rewardedAds.get(ad.getAdUnitId());
            loadAd(activity, rewardedAd);
            if (rewardGrantedCallback != null) {
                rewardGrantedCallback.onRewardGranted(null, 0);
            }
        }

        @Override
        public void onAdClicked(final MaxAd ad) {
        }

        @Override
        public void onAdHidden(final MaxAd ad) {
            // Rewarded ad is hidden. Pre-load the next ad
            loadRewardedAd(ad.getAdUnitId(), activity, null);

            // The loadRewardedAd call above passes null, which also clears any pending load
            // callback. If the ad closed without a reward, this callback gets a null ad unit id
            // and an amount of 0.
            if (rewardGrantedCallback != null) {
                rewardGrantedCallback.onRewardGranted(getRewardedAdUnitId(), rewardAmount);
            }
            // Reset so the next display starts without a reward.
            rewardAmount = 0;
            rewardedAdUnitId = null;
        }
    };

    /**
     * This provides the ad loaded result
     */
    public static interface RewardLoadCallback {
        public void onLoadResult(String adUnitId, boolean adLoaded);
    }

    /**
     * This provides the ad rewarded result
     */
    public static interface RewardGrantedCallback {
        public void onRewardGranted(String adUnitId, Integer rewardAmount);
    }
}
