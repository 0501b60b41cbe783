// Stand-in for the AppLovin SDK's consent (CMP) service: there is no consent form, so the flow completes at once.
package com.applovin.sdk;

import android.app.Activity;

public class AppLovinCmpService {
    AppLovinCmpService() {
    }

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        // Completes at once without showing any form.
        if (listener != null) listener.onCompleted(null);
    }
}
