// Stand-in for AppLovin MAX's MaxAdView (banner): no ad ever fills, so the view stays empty.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class MaxAdView extends FrameLayout {
    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
    }

    /**
     * Loads nothing, unlike MAX, which requests a banner.
     */
    public void loadAd() {
    }

    public void destroy() {
    }
}
