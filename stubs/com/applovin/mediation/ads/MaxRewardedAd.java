// Stand-in (stubs/) for AppLovin MAX's MaxRewardedAd: one object per ad unit, served by a network
// that always fills with a blank ad. Every callback is posted to the main looper, never run inside
// the call.
//
// Test hook: setFill(boolean) (default true). While fill is off, loadAd reports onAdLoadFailed
// instead of onAdLoaded. The app never calls it; only tests do.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final String TAG = "MaxRewardedAd";

    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();
    private static volatile boolean fill = true;

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private boolean ready;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    /** Test hook: switches the network's fill on or off for later loadAd calls. */
    public static void setFill(boolean fill) {
        Log.d(TAG, "setFill, fill=" + fill);
        MaxRewardedAd.fill = fill;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    /** Fill is checked now; the result is posted. The unit becomes ready when onAdLoaded runs. */
    public void loadAd() {
        final boolean filled = fill;
        Log.d(TAG, "loadAd, adUnitId=" + adUnitId + ", fill=" + filled);
        post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    ready = true;
                    if (listener != null) {
                        listener.onAdLoaded(new MaxAd() { });
                    }
                } else if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new MaxError() { });
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** A ready ad is used up now; its whole display sequence runs in one posted task. */
    public void showAd() {
        final boolean wasReady = ready;
        ready = false;
        Log.d(TAG, "showAd, adUnitId=" + adUnitId + ", ready=" + wasReady);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                MaxAd ad = new MaxAd() { };
                if (!wasReady) {
                    listener.onAdDisplayFailed(ad, new MaxError() { });
                    return;
                }
                listener.onAdDisplayed(ad);
                listener.onRewardedVideoStarted(ad);
                listener.onRewardedVideoCompleted(ad);
                listener.onUserRewarded(ad, new MaxReward() { });
                listener.onAdHidden(ad);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
