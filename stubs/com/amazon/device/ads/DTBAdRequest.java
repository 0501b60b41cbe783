// Stand-in for Amazon Publisher Services' DTBAdRequest: no bid ever comes, so loadAd reports a failure at once.
package com.amazon.device.ads;

public class DTBAdRequest {
    public void setSizes(DTBAdSize... sizes) {
    }

    public void loadAd(DTBAdCallback callback) {
        callback.onFailure(new AdError());
    }
}
