// Stand-in for Amazon Publisher Services' DTBAdResponse: a bid (never made here, since no bid comes).
package com.amazon.device.ads;

public class DTBAdResponse {
    DTBAdResponse() {
    }
}
