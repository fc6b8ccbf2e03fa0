// Stand-in for the Facebook SDK (stubs/): FacebookSdk only keeps the application context it is
// initialized with.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    private static volatile Context applicationContext = null;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
        Log.d(TAG, "sdkInitialize");
    }
}
