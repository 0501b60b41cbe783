// Stand-in for AppLovin MAX's MaxAd: a loaded ad (never made here, since no ad fills).
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();
}
