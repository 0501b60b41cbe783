// Stand-in for the AppLovin SDK's configuration: the stand-in knows no user region, so no consent flow applies.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography { UNKNOWN, GDPR, OTHER }

    AppLovinSdkConfiguration() {
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        // Fixed UNKNOWN, whatever the device's region.
        return ConsentFlowUserGeography.UNKNOWN;
    }
}
