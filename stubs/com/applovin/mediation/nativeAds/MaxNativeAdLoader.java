// Stand-in for AppLovin MAX's MaxNativeAdLoader: no ad ever fills, so each load reports a failure to the listener
// at once.
package com.applovin.mediation.nativeAds;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;

    public MaxNativeAdLoader(String adUnitId, Context context) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        // Fails synchronously, where MAX reports the native load result later.
        if (listener != null) listener.onNativeAdLoadFailed(adUnitId, new MaxError() {
        });
    }

    public void destroy() {
        listener = null;
    }

    public void destroy(MaxAd ad) {
    }
}
