/*
 * Gives each activity one manager holding one MAX banner view, which is created on demand, placed
 * into a container and loaded once the AppLovin SDK is initialized. getInstance replaces the
 * shared manager when a different activity asks for one. release destroys the view and drops the
 * shared reference only if it still points at this manager. loadAd can be called again after
 * initSdk completes to load a banner that was attached too early.
 */
package com.garnera.ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.garnera.wordsearchgame.R;

/**
 * One MAX banner per screen. The banner view is created on the first attachToContainer and moved
 * into whichever container is given; it loads once the AppLovin SDK is initialized.
 */
public class BannerAdManager {
    private static BannerAdManager instance = null;

    private Activity activity = null;
    /**
     * Null until the first attachToContainer, and again after release.
     */
    private MaxAdView adView = null;
    /**
     * Set once a load has been requested; release resets it so a new view can load.
     */
    private boolean loaded = false;

    private BannerAdManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The manager of the given screen. Only the latest screen's is kept here; the screens keep
     * their own in a field.
     */
    public static synchronized BannerAdManager getInstance(Activity activity) {
        // A different activity gets a new manager; the old one's banner is left for its own screen
        // to release.
        if (instance == null || instance.activity != activity)
            instance = new BannerAdManager(activity);
        return instance;
    }

    /**
     * Puts the banner into container, in place of its children. The banner is full width and 50 dp
     * high, the standard phone banner size.
     */
    public void attachToContainer(ViewGroup container) {
        if (adView == null) {
            adView = new MaxAdView(activity.getString(R.string.banner_ad_unit_id), activity);
        }
        // A view can have only one parent, so it is removed from its old container before it is
        // added to the new one.
        if (adView.getParent() != container) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            container.removeAllViews();
            // Converts 50 dp to pixels; at a density of 2.75 this is 137.5, truncated to 137.
            int height = (int) (50 * activity.getResources().getDisplayMetrics().density);
            container.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        // Every attach tries to load; the loaded flag makes sure only the first successful attempt
        // calls loadAd.
        loadAd(activity);
    }

    /**
     * Loads the banner once; MAX refreshes it after that. Nothing loads before attachToContainer
     * or while the SDK is uninitialized.
     */
    public void loadAd(Activity activity) {
        // When the SDK is not ready, loaded stays false so that a later call can still load the
        // banner.
        if (adView != null && !loaded && AppLovinSdk.getInstance(activity).isInitialized()) {
            loaded = true;
            adView.loadAd();
        }
    }

    public void release() {
        if (adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            adView.destroy();
            adView = null;
        }
        loaded = false;
        // Checks that it is still the current instance, so a newer screen's manager is kept.
        synchronized (BannerAdManager.class) {
            if (instance == this)
                instance = null;
        }
    }
}
