// Stand-in for the AppLovin SDK's privacy settings: nothing sets the user's consent here.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {
    public static boolean isUserConsentSet(Context context) {
        // Fixed false here.
        return false;
    }
}
