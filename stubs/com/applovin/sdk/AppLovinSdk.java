// Stand-in (stubs/) for AppLovin's AppLovinSdk: keeps the mediation provider and user id, and
// initialization always succeeds with the callback posted to the main looper.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    private static final String TAG = "AppLovinSdk";

    private static AppLovinSdk instance;

    private String mediationProvider;
    private String userIdentifier;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public void setMediationProvider(String mediationProvider) {
        Log.d(TAG, "setMediationProvider, provider=" + mediationProvider);
        this.mediationProvider = mediationProvider;
    }

    public void setUserIdentifier(String userIdentifier) {
        Log.d(TAG, "setUserIdentifier, id=" + userIdentifier);
        this.userIdentifier = userIdentifier;
    }

    public static void initializeSdk(Context context, final SdkInitializationListener listener) {
        Log.d(TAG, "initializeSdk");
        // Initialization here never contacts a server and always hands the listener an empty
        // configuration, while the real SDK first fetches its configuration before calling back.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSdkInitialized(new AppLovinSdkConfiguration());
                }
            }
        });
    }
}
