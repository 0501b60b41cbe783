/*
 * Holds at most one preloaded Google app-open ad and shows it on request or when the process
 * returns to the foreground. The instance has to be registered both as an activity lifecycle
 * callback, which tracks the last started activity in currentActivity, and as a lifecycle observer
 * that receives ON_START. isLoading stops overlapping loads, and isShowing stops a second show. A
 * shown ad is used once: dismissal or a failed show clears it and starts the next load.
 */
package com.garnera.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.garnera.wordsearchgame.R;
import com.garnera.wordsearchgame.SplashActivity;

import app.core.AppConfig;

/**
 * App-open ad (Google Mobile Ads, initialized by ApplicationStorage). It is shown from the splash
 * screen through showAdWithCallback and again when the app comes back to the foreground. When no
 * ad is loaded the callback runs at once and a load is started for the next time.
 */
public class AppOpenAdManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    /**
     * Lazily created, shared instance; getInstance is synchronized.
     */
    private static AppOpenAdManager instance = null;

    /**
     * A loaded ad that has not been shown yet; null while loading, after it is used, or after a
     * failed load.
     */
    private AppOpenAd appOpenAd = null;
    private boolean isLoading = false;
    /**
     * Set just before show and cleared by either full-screen callback.
     */
    private boolean isShowing = false;
    /**
     * The activity the foreground ad would appear over, or null after it is destroyed.
     */
    private Activity currentActivity = null;

    public interface AdDismissCallback {
        void onFinished();
    }

    public static synchronized AppOpenAdManager getInstance() {
        if (instance == null)
            instance = new AppOpenAdManager();
        return instance;
    }

    private void loadAd(Context context) {
        // Does nothing while a load is in flight, when an ad is already waiting, or when ads are
        // removed or disabled.
        if (isLoading || appOpenAd != null || AppConfig.adsRemoved || AppConfig.adsDisabled)
            return;
        isLoading = true;
        AppOpenAd.load(context, context.getString(R.string.app_open_ad_unit_id), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoading = false;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // On failure no ad is kept, so the next showAdWithCallback call starts a
                        // new load.
                        isLoading = false;
                    }
                });
    }

    /**
     * Shows the loaded ad and calls back when it is closed or fails to show. Without a loaded ad,
     * or while one is showing, it calls back at once.
     */
    public void showAdWithCallback(final Activity activity, final AdDismissCallback callback) {
        // With no ad loaded, a load is started and the caller continues at once. While an ad is
        // showing, no load is started, because the current ad will reload when it closes.
        if (isShowing || appOpenAd == null || AppConfig.adsRemoved || AppConfig.adsDisabled) {
            if (!isShowing)
                loadAd(activity);
            callback.onFinished();
            return;
        }
        // The callback is set before show, so both outcomes clear the ad, release the caller and
        // preload the next one.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                appOpenAd = null;
                isShowing = false;
                callback.onFinished();
                loadAd(activity);
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                appOpenAd = null;
                isShowing = false;
                callback.onFinished();
                loadAd(activity);
            }
        });
        isShowing = true;
        appOpenAd.show(activity);
    }

    /**
     * Back in the foreground: the ad goes over the current activity. The splash screen shows its
     * own through showAdWithCallback.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        // The splash screen is skipped because it asks for the ad itself; a null activity means
        // nothing is on screen.
        if (currentActivity != null && !(currentActivity instanceof SplashActivity)) {
            // Nothing waits on this ad, so the callback is empty.
            showAdWithCallback(currentActivity, new AdDismissCallback() {
                @Override
                public void onFinished() {
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // An activity started while an ad is up, such as the ad's own full-screen activity, does
        // not replace the tracked activity.
        if (!isShowing)
            currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the tracked activity clears the field, so no destroyed activity is kept.
        if (currentActivity == activity)
            currentActivity = null;
    }
}
