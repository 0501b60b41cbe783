// Stand-in for AppLovin MAX's MaxRewardedAd: no ad ever fills, so each load reports a failure to the listener at
// once, the ad is never ready and no reward is granted.
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final Map<String, MaxRewardedAd> instances = new HashMap<>();

    private final String adUnitId;
    private MaxRewardedAdListener listener;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = instances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            instances.put(adUnitId, ad);
        }
        return ad;
    }

    public static void updateActivity(Activity activity) {
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Fails inside loadAd itself, where MAX reports the result later, so a listener that
        // retries at once recurses.
        if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError() {
        });
    }

    public boolean isReady() {
        return false;
    }

    public void showAd() {
    }
}
