// Stand-in for Amazon Publisher Services' DTBAdSize.
package com.amazon.device.ads;

public class DTBAdSize {
    DTBAdSize() {
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {
        /**
         * The slot UUID is dropped here.
         */
        public DTBInterstitialAdSize(String slotUuid) {
        }
    }
}
