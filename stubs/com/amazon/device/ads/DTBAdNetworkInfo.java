// Stand-in for Amazon Publisher Services' DTBAdNetworkInfo.
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    /**
     * The network is dropped here.
     */
    public DTBAdNetworkInfo(DTBAdNetwork network) {
    }
}
