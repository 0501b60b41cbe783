// Stand-in for GCM's GcmPubSub: there is no GCM service, so topic subscriptions go nowhere.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {
    private static GcmPubSub instance;

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) instance = new GcmPubSub();
        return instance;
    }

    /**
     * Subscribes to nothing and never throws.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
    }
}
