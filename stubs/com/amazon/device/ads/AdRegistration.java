// Stand-in for Amazon Publisher Services' AdRegistration: registering the app initializes the stand-in SDK.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static AdRegistration instance;

    private AdRegistration() {
    }

    /**
     * App key and context are ignored; any first call counts as initialized.
     */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        if (instance == null) instance = new AdRegistration();
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo networkInfo) {
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
    }
}
