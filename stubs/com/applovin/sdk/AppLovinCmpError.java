// Stand-in for the AppLovin SDK's consent-flow error.
package com.applovin.sdk;

public interface AppLovinCmpError {
}
