/*
 * Keeps one shared manager that starts the AppLovin SDK with MAX mediation and answers initSdk
 * callers once the SDK is ready. The consent checks read the SDK configuration, so they only take
 * effect after initSdk has completed. checkConsent opens the SDK's consent screen only for users
 * in the GDPR region who have recorded no answer yet, either through AppLovin or as a stored IAB
 * TCF string.
 */
package com.garnera.ads;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;

/**
 * Initializes the AppLovin MAX SDK, which every MAX ad of the app waits for, and handles the user's
 * ad consent through the SDK's consent flow.
 */
public class AdSdkManager {
    private static AdSdkManager instance = null;

    public interface InitCallback {
        void onInitialized();
    }

    /**
     * Created lazily; the method is synchronized, so concurrent first calls share one instance.
     */
    public static synchronized AdSdkManager getInstance() {
        if (instance == null)
            instance = new AdSdkManager();
        return instance;
    }

    /**
     * Calls back once the SDK is ready, at once if it already is.
     */
    public void initSdk(Activity activity, final InitCallback callback) {
        AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
        if (sdk.isInitialized()) {
            callback.onInitialized();
            return;
        }
        // The mediation provider is set before initializeSdk.
        sdk.setMediationProvider("max");
        sdk.initializeSdk(new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                // Each caller that arrives before initialization gets its own listener, so every
                // one of them is called back.
                callback.onInitialized();
            }
        });
    }

    /**
     * Consent is asked where the user's region requires it (GDPR).
     */
    public boolean isConsentApplicable(Context context) {
        AppLovinSdk sdk = AppLovinSdk.getInstance(context);
        // Returns false while the SDK is uninitialized, because the configuration is only read
        // once it is ready.
        return sdk.isInitialized()
                && sdk.getConfiguration().getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
    }

    /**
     * Asks for consent once: only where it applies and the user has not answered yet.
     */
    public void checkConsent(Activity activity) {
        // IABTCF_TCString is the standard IAB TCF key for the consent string in the default shared
        // preferences, so its presence means a consent platform has already stored an answer.
        if (isConsentApplicable(activity) && !AppLovinPrivacySettings.isUserConsentSet(activity)
                && !PreferenceManager.getDefaultSharedPreferences(activity).contains("IABTCF_TCString")) {
            showConsentDialog(activity);
        }
    }

    public void showConsentDialog(Activity activity) {
        // The completion listener ignores any error, so a failed display is not retried here.
        AppLovinSdk.getInstance(activity).getCmpService().showCmpForExistingUser(activity,
                new AppLovinCmpService.OnCompletedListener() {
                    @Override
                    public void onCompleted(AppLovinCmpError error) {
                    }
                });
    }
}
