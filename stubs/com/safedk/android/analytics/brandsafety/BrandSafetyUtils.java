/*
 * Stand-in for SafeDK's brand-safety tracking (stubs/): logs the intent that is about to start.
 */
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;
import android.util.Log;

public class BrandSafetyUtils {
    private static final String TAG = "BrandSafetyUtils";

    public static void detectAdClick(Intent intent, String sdkPackage) {
        Log.d(TAG, "detectAdClick, sdk=" + sdkPackage + ", intent=" + intent);
    }
}
