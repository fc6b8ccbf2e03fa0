// Stand-in (stubs/) for AppLovin's AppLovinSdkConfiguration: an empty configuration handed to
// SdkInitializationListener.onSdkInitialized.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
