package com.garnera.ads;

import android.os.Handler;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.util.concurrent.TimeUnit;

import app.core.AppConfig;
import app.core.prefs.PrefsHelper;

/**
 * This provides the distinct interstitial helper for managing the interstitial ad.
 */
public class InterstitialAdHelper {
    private WordSearchBaseActivity activity = null;
    private MaxInterstitialAd interstitialAd = null;
    private String placement = "";
    private String adUnitId = "";
    private int retryCount = 0;
    private DTBAdResponse amazonResponse = null;

    /**
     * This is for <code>InterstitialAdHelper</code> constructor accepting the activity
     * where the interstitial ad may be displayed
     *
     * @param activity This would be the activity where interstitial might be loaded and displayed
     * @param adUnit   The interstitial ad unit id
     */
    public InterstitialAdHelper(WordSearchBaseActivity activity, String adUnit) {
        this.activity = activity;
        this.adUnitId = adUnit;
        // The Amazon bid is requested before the MAX ad exists. createAd builds the ad later on
        // the UI thread, so an early bid is kept in amazonResponse and attached on the next load.
        loadAmazonAd();
        createAd();
    }

    /* (non-Javadoc)
     * This method creates the interstitial ad by giving it the current activity
     */
    private void createAd() {
        if (activity != null) {
            // MaxInterstitialAd is built on the UI thread. With a null activity nothing is
            // created, and isAdReady stays false.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        interstitialAd = new MaxInterstitialAd(adUnitId, activity);
                        interstitialAd.setListener(new InterstitialListener());
                        loadInterstitial();
                    } catch (Exception e) {
                        WordSearchBaseActivity.logException(e);
                    }
                }
            });
        }
    }

    /* (non-Javadoc)
     * This method is invoked to load amazon ad
     */
    public void loadAmazonAd() {
        // Nothing is requested until AdRegistration is initialized, and any cached amazonResponse
        // is left in place.
        if (AdRegistration.isInitialized()) {
            DTBAdRequest dtbAdRequest = new DTBAdRequest();
            dtbAdRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize("YOUR_AMAZON_INTERSTITIAL_SLOT_UUID"));
            dtbAdRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // Call the mediation with null response
                    amazonResponse = null;
                    // Clearing the cache above stops loadInterstitial from reattaching an earlier
                    // bid.
                    if (interstitialAd != null) {
                        interstitialAd.setLocalExtraParameter("amazon_ad_response", adError);
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    // Call the mediation with dtbResponse
                    amazonResponse = dtbAdResponse;
                    // If the ad already exists the bid is attached at once; otherwise
                    // loadInterstitial attaches the cached copy.
                    if (interstitialAd != null) {
                        interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    }
                }
            });
        }
    }

    /**
     * This method is invoked to check if the ad is loaded and ready to be displayed
     *
     * @return <b>true</b> if the ad is ready to be shown or <b>false</b> if otherwise
     */
    public boolean isAdReady() {
        // Always false in BASIC or NO_ADS builds, whatever the load state.
        return !(AppConfig.BASIC || AppConfig.adsDisabled) && (interstitialAd != null && interstitialAd.isReady());
    }

    /**
     * This method is invoked to load new interstitial ad
     */
    public void loadInterstitial() {
        if (interstitialAd != null) {
            // If the SDK is not initialized yet, nothing loads and no retry is scheduled; a later
            // call has to start the load.
            if (AppLovinSdk.getInstance(activity).isInitialized()) {
                if (amazonResponse != null) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", amazonResponse);
                }
                interstitialAd.loadAd();
            }
        } else {
            // createAd calls back into this method once the ad exists, so a missing ad still ends
            // in a load.
            createAd();
        }
    }

    /**
     * This method is invoked to destroy the current ad
     */
    public void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            // Nulling the field lets the next loadInterstitial rebuild the ad through createAd.
            interstitialAd = null;
        }
    }

    /**
     * This method is invoked to display the interstitial ad
     *
     * @param placement The placement info of the user action that triggered the interstial ad load
     */
    public void showInterstitial(final String placement) {
        try {
            if ((AppConfig.BASIC || AppConfig.adsDisabled)) {
                // Every path that does not show an ad calls onMessageHook at once. After a shown
                // ad it is called from onAdHidden with the stored placement.
                activity.onMessageHook(placement);
                return;
            }
            // Kept for onAdHidden, which runs after the ad closes.
            this.placement = placement;
            if (interstitialAd != null && interstitialAd.isReady()) {
                // Without a network the ready ad is not shown; it stays loaded for a later call.
                if (PrefsHelper.isNetworkAvailable(activity)) {
                    interstitialAd.showAd();
                } else {
                    activity.onMessageHook(placement);
                }
            } else {
                // Starts a load for next time without holding up the user's flow.
                loadInterstitial();
                activity.onMessageHook(placement);
            }
        } catch (Exception e) {
            WordSearchBaseActivity.logException(e);
            if (activity != null) {
                activity.onMessageHook(placement);
            }
        }
    }

    /**
     * This returns the interstitial state listener. Would be invoked to be notified what is happening to the add lifecycle
     *
     */
    private class InterstitialListener implements MaxAdListener {

        /* (non-Javadoc)
         * This is invoked when failed to load the interstitial ad
         */
        @Override
        public void onAdLoadFailed(String adUnit, MaxError error) {
            try {
                loadAmazonAd();
                // Interstitial ad failed to load
                // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
                retryCount++;
                // The delay is 2^min(6, retryCount) seconds: failures 1, 2 and 3 wait 2, 4 and 8
                // s, and the sixth and later failures wait 64 s.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));

                // The no-argument Handler binds to the calling thread's Looper. If that thread has
                // none, the constructor throws and the catch drops this retry.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInterstitial();
                    }
                }, delayMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* (non-Javadoc)
         * This is invoked when failed to display the interstitial ad
         */
        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            loadAmazonAd();
            loadInterstitial();
            activity.onMessageHook(placement);
        }

        /* (non-Javadoc)
         * This is invoked when interstitial ad is displayed
         */
        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        /* (non-Javadoc)
         * This is invoked when interstitial ad is closed by the user or otherwise
         */
        @Override
        public void onAdHidden(MaxAd ad) {
            // This will request a new ad if the current ad can not be reloaded.
            loadInterstitial();
            // Resumes the flow that was paused for the ad, using the placement from the showing
            // call.
            activity.onMessageHook(placement);
        }

        /* (non-Javadoc)
         * This is invoked when this interstitial ad was clicked by the frontend user
         */
        @Override
        public void onAdClicked(MaxAd ad) {
        }

        /* (non-Javadoc)
         * This is invoked when interstitial ad was ready and successfully loaded
         */
        @Override
        public void onAdLoaded(MaxAd ad) {
            // Resetting makes the next failure start again at 2 s. A fresh Amazon bid is requested
            // for the following load.
            retryCount = 0;
            loadAmazonAd();
        }
    }
}
