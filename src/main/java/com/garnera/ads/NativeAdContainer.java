/*
 * Loads AppLovin native ads and shows each loaded ad view inside a container that the caller
 * passes in. loadNativeAd creates the loader, attaches the listener and starts the first load, so
 * loadAd does nothing until it has run. Failed loads retry after a growing delay, and destroyAd
 * clears the loader so any retry still waiting finds nothing to load.
 */
package com.garnera.ads;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.garnera.wordsearchgame.WordSearchBaseActivity;

import java.util.concurrent.TimeUnit;

/**
 * This is the container that will be used to display native ad
 */
public class NativeAdContainer extends LinearLayout {
    public Activity activity = null;
    public MaxNativeAdLoader nativeAdLoader = null;
    private MaxAd currentAd = null;
    private int retryCount = 0;

    public NativeAdContainer(WordSearchBaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    public void loadAd() {
        // Skips the request if the SDK is not yet initialized; nothing queues it for later.
        if (nativeAdLoader != null && AppLovinSdk.getInstance(activity).isInitialized()) {
            nativeAdLoader.loadAd();
        }
    }

    public void destroyAd() {
        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
        }
        // Clearing the field makes retries that are already scheduled fall through the null check
        // in loadAd.
        nativeAdLoader = null;
    }

    public void loadNativeAd(final ViewGroup container, String nativeAdId) {
        nativeAdLoader = new MaxNativeAdLoader(nativeAdId, activity);
        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(final MaxNativeAdView maxNativeAdView, final MaxAd ad) {
                // Frees the previously shown ad through the loader before its reference is
                // overwritten.
                if (currentAd != null) {
                    nativeAdLoader.destroy(currentAd);
                }

                // Save ad for cleanup.
                currentAd = ad;

                // Add ad view to view.
                container.removeAllViews();
                container.addView(maxNativeAdView);
            }

            @Override
            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                // Retry with exponentially higher delays up to a maximum delay
                retryCount++;
                // Delay doubles per failure and caps at 2^6 seconds: retryCount 1 gives 2000 ms, 3
                // gives 8000 ms, 6 or more gives 64000 ms.
                long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAd();
                    }
                }, delayMillis);
            }

            @Override
            public void onNativeAdClicked(final MaxAd ad) {
                // Optional click callback
            }
        });

        loadAd();
    }
}
