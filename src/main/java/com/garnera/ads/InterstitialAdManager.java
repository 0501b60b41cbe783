package com.garnera.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppConfig;
import app.network.ApiClient;
import app.core.prefs.PrefsHelper;

/**
 * Singleton that shows an interstitial only every N calls to showInterstitialAd. N is kept in
 * SharedPreferences (default 3) and refreshed from the server at most once per 24 hours.
 */
public class InterstitialAdManager {
    private static InterstitialAdManager instance;
    /**
     * Static so createAd and the listener always use the activity from the latest getInstance or
     * initialize call.
     */
    private static WordSearchBaseActivity activity = null;
    private static String configUrl = "";
    String placement = "";
    /**
     * Static count of showInterstitialAd calls since a ready ad was last found; it is shared
     * across instances.
     */
    public static int screenCount;

    public enum AdConfigKey {
        ADS_PROPERTY,
        ADS_URL,
        INTERSTITIAL_PUBLISHER_ID,
        SCREEN_COUNT_TO_LOAD_AD,
        TIME_DURATION_TO_LOAD_AD,
        REMAINING_SCREEN_COUNT,
        REMAINING_TIME_DURATION,
        DEFAULT_NETWORK1,
        DEFAULT_NETWORK2,
        DAYS_AD_FREE,
        GOOGLE_AD_PERCENTAGE,
        AMAZON_AD_PERCENTAGE,
        FIND_OUT_DATE,
        SCREEN_COUNT,
        LAST_UPDATE_TIME,
        AMAZON_AD,
        GOOGLE_AD
    }

    public SharedPreferences preferences = null;
    private MaxInterstitialAd interstitialAd = null;
    private StringBuilder builder = null;
    private int googleAdPercentage = 8;
    private int screenCountToLoad = 3;
    private long lastUpdateTime = 0L;
    private int loadFailures = 0;
    private DTBAdResponse amazonResponse = null;

    /**
     * Get the last updated time
     *
     * @return long
     */
    public long getLastUpdateTime() {
        lastUpdateTime = preferences.getLong(AdConfigKey.LAST_UPDATE_TIME.name(), lastUpdateTime);
        return lastUpdateTime;
    }

    /**
     * @param context This provides @{@link Context}
     */
    public InterstitialAdManager(Context context) {
        // preferences must be set before getLastUpdateTime, which reads it.
        preferences = context.getSharedPreferences(AdConfigKey.ADS_PROPERTY.name(), 0);
        // createAd reads the static activity, which getInstance and initialize set before
        // constructing.
        loadAmazonAd();
        createAd();
        long lastUpdateTime = getLastUpdateTime();
        long difference = System.currentTimeMillis() - lastUpdateTime;
        // Report at most once every 24 hours
        if (difference >= 86400000L) {
            // The time is stored before the report runs, so a report that fails still waits
            // another 24 hours.
            updateLastUpdateTime();
            reportAdsDisplay(context);
        }
    }

    /* This provides the singleton instance using the given activity
     */
    public synchronized static InterstitialAdManager getInstance(WordSearchBaseActivity activity) {
        // Updated on every call, even when the instance already exists.
        InterstitialAdManager.activity = activity;
        if (instance == null) {
            instance = new InterstitialAdManager(activity);
        }
        return instance;
    }

    /**
     * This provides a new singleton instance with the given config request address
     *
     * @param configUrl This provides the address of the config request
     * @return @{@ InterstitialAdManager}
     */
    public synchronized static InterstitialAdManager initialize(WordSearchBaseActivity activity, String configUrl) {
        InterstitialAdManager.activity = activity;
        InterstitialAdManager.configUrl = configUrl;
        // Unlike getInstance, this always replaces the instance.
        instance = new InterstitialAdManager(activity);
        return instance;
    }

    /**
     * This responsible for fetching the ad config data from our server
     *
     * @param configUrl The address of the config request
     * @param data  The JSONObject data to be posted to our server
     */
    private void fetchAdConfig(String configUrl, final JSONObject data) {
        ApiClient client = ApiClient.getInstance();
        client.setCallback(new ApiClient.ApiCallback() {

            @Override
            public void onCompleted(boolean success, JSONObject response) {
                try {
                    if (response != null) {
                        // Settings change only when check equals "Success", ignoring case. A null
                        // or different response leaves them as they were.
                        if (response.optString("check").equalsIgnoreCase("Success")) {
                            JSONObject format = response.getJSONObject("format");
                            // This local shadows the static screenCount; the display counter is
                            // not changed here.
                            int screenCount = format.getInt("screen_count");
                            JSONObject vendors = response.getJSONObject("vendors");
                            double ADMOB = vendors.getDouble("ADMOB");
                            // ADMOB is scaled to tenths and truncated: 0.85 gives 8, and 1.0 gives
                            // 10.
                            int admobPercent = (int) (ADMOB * 10);
                            setGoogleAdPercentage(admobPercent);
                            setScreenCountToLoad(screenCount);
                        }
                    }
                } catch (Exception e) {
                    // A missing or mistyped field lands here, and the defaults 10 and 3 are
                    // stored.
                    setGoogleAdPercentage(10);
                    setScreenCountToLoad(3);
                }
            }
        });
        // execute task
        client.send(configUrl, data, activity);
    }

    /**
     * This creates the full screen interstitial ad
     *
     */
    private void createAd() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The previous ad is destroyed first, so recreating never leaves two ads
                        // with live listeners.
                        destroyAd();
                        interstitialAd = new MaxInterstitialAd(activity.getResources().getString(R.string.interstitial_ad_unit_id), activity);
                        interstitialAd.setListener(new ManagedInterstitialListener());
                        loadInterstitial();
                    } catch (Exception e) {
                        WordSearchBaseActivity.logException(e);
                    }
                }
            });
        }
    }

    /**
     * This responsible fro reporting the ad display
     *
     * @param context This provides @{@link Context}
     */
    private void reportAdsDisplay(final Context context) {
        // The payload is built and handed to fetchAdConfig on this new thread, not on the caller's
        // thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    data.put("action", "adsdisplay");
                    data.put("app", context.getPackageName());
                    data.put("dev", "AP");
                    try {
                        // If the package lookup fails, "ver" is left out and the request still
                        // goes out.
                        String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                        data.put("ver", versionName);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    JSONArray vendors = new JSONArray();
                    vendors.put("AMAZONAD");
                    vendors.put("ADMOB");
                    // configUrl stays empty unless initialize supplied one.
                    data.put("vendors", vendors);
                    // publish the postData to server
                    fetchAdConfig(configUrl, data);
                } catch (JSONException e) {
                    setGoogleAdPercentage(10);
                    setScreenCountToLoad(3);
                }
            }
        };
        thread.start();
    }

    /* (non-Javadoc)
     * This method is invoked to load amazon ad
     */
    public void loadAmazonAd() {
        if (AdRegistration.isInitialized()) {
            DTBAdRequest dtbAdRequest = new DTBAdRequest();
            dtbAdRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize("YOUR_AMAZON_INTERSTITIAL_SLOT_UUID"));
            dtbAdRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // Call the mediation with null response
                    amazonResponse = null;
                    if (interstitialAd != null) {
                        interstitialAd.setLocalExtraParameter("amazon_ad_response", adError);
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    // Call the mediation with dtbResponse
                    amazonResponse = dtbAdResponse;
                    if (interstitialAd != null) {
                        interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    }
                }
            });
        }
    }

    /**
     * This sets the number of screens to be set
     *
     * @param count
     */
    public void setScreenCount(int count) {
        screenCount = count;
    }

    /**
     * ReReturns the number of screens to be set
     *
     * @return int
     */
    public int getScreenCountToLoad() {
        // The threshold is read from preferences on every call, under SCREEN_COUNT, the key
        // setScreenCountToLoad writes. The field is only the fallback.
        screenCountToLoad = preferences.getInt(AdConfigKey.SCREEN_COUNT.name(), screenCountToLoad);
        return screenCountToLoad;
    }

    /**
     * This loads interstitial ad
     */
    public void loadInterstitial() {
        if (interstitialAd != null) {
            if (AppLovinSdk.getInstance(activity).isInitialized()) {
                if (amazonResponse != null) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", amazonResponse);
                }
                interstitialAd.loadAd();
            }
        } else {
            createAd();
        }
    }

    public void destroyAd() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    /**
     * This sets the google adpercentage
     *
     * @param percentage
     */
    public void setGoogleAdPercentage(int percentage) {
        googleAdPercentage = percentage;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AdConfigKey.GOOGLE_AD_PERCENTAGE.name(), googleAdPercentage);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * This updates the lastupdate time
     */
    public void updateLastUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(AdConfigKey.LAST_UPDATE_TIME.name(), lastUpdateTime);
        editor.commit();
    }

    /**
     * This sets the screen count to be loaded
     *
     * @param screenCount
     */
    public void setScreenCountToLoad(int screenCount) {
        screenCountToLoad = screenCount;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AdConfigKey.SCREEN_COUNT.name(), screenCountToLoad);
        editor.commit();
    }

    /* (non-Javadoc)
     * This method is invoked to display the interstitial ad
     *
     * @param placement The placement info of the user action that triggered the interstial ad load
     */
    public void showInterstitialAd(String placement) {
        try {
            if (AppConfig.BASIC || AppConfig.adsDisabled
                    || !PrefsHelper.getBoolean(activity, "new_user_played_move", false)) {
                activity.onMessageHook(placement);
                return;
            }
            this.placement = placement;
            // With a threshold of 3, calls 1 and 2 only preload and call 3 shows a ready ad. If
            // the ad is not ready, the count keeps growing and each later call tries again.
            screenCount++;
            // A threshold of 0 or less lets every call qualify.
            if (screenCount >= getScreenCountToLoad()) {
                if (interstitialAd != null && interstitialAd.isReady()) {
                    // Reset before the network check, so a show skipped offline still restarts the count.
                    screenCount = 0;
                    if (PrefsHelper.isNetworkAvailable(activity)) {
                        interstitialAd.showAd();
                    } else {
                        activity.onMessageHook(placement);
                    }
                } else {
                    loadInterstitial();
                    activity.onMessageHook(placement);
                }
            } else {
                // Below the threshold, preload so an ad is ready when the count is reached.
                // Without an ad object nothing is loaded here.
                if (interstitialAd != null && !interstitialAd.isReady()) {
                    loadInterstitial();
                }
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
     * This returns the interstitial state listener. Would be invoked to be notified what is happening to the ad lifecycle
     *
     */
    private class ManagedInterstitialListener implements MaxAdListener {

        /* (non-Javadoc)
         * This is invoked when failed to load the interstitial ad
         */
        @Override
        public void onAdLoadFailed(String adUnit, MaxError error) {
            try {
                loadAmazonAd();
                // Interstitial ad failed to load
                // Retry with exponentially higher delays up to a maximum delay (in this case 64 seconds)
                loadFailures++;
                // The delay is 2^min(6, loadFailures) seconds: 2, 4 and 8 s, capped at 64 s from
                // the sixth failure on.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, loadFailures)));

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
        public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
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
            // Resumes the flow that was paused for the ad, using the placement stored by
            // showInterstitialAd.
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
            loadFailures = 0;
            loadAmazonAd();
        }
    }
}
