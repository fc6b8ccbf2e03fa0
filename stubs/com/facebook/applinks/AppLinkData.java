// Stand-in for the Facebook SDK (stubs/): AppLinkData never finds a deferred app link; the
// handler is answered with null later on the main looper.
package com.facebook.applinks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLinkData {
    private static final String TAG = "AppLinkData";

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        Log.d(TAG, "fetchDeferredAppLinkData: no deferred link");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(null);
            }
        });
    }
}
