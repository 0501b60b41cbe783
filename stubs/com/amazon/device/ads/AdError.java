// Stand-in for Amazon Publisher Services' AdError: why no bid came.
package com.amazon.device.ads;

/**
 * Keeps no code or message, unlike the real error.
 */
public class AdError {
    AdError() {
    }
}
