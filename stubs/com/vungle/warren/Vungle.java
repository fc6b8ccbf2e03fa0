// Stand-in (stubs/) for the Vungle SDK entry point: init always succeeds, every load after init
// fills the placement with a blank ad, and a play uses that ad up. Every callback is posted to the
// main looper, never run inside the call.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vungle.warren.error.VungleException;

import java.util.HashSet;
import java.util.Set;

public final class Vungle {
    private static final String TAG = "Vungle";

    private static volatile boolean initialized;
    private static final Set<String> playable = new HashSet<>();
    private static String userId;

    private Vungle() {
    }

    /** The SDK counts as initialized from the moment onSuccess runs. */
    public static void init(String appId, Context context, final InitCallback callback) {
        Log.d(TAG, "init, appId=" + appId);
        post(new Runnable() {
            @Override
            public void run() {
                initialized = true;
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setIncentivizedFields(String userId, String title, String body,
            String keepWatching, String close) {
        Log.d(TAG, "setIncentivizedFields, userId=" + userId);
        Vungle.userId = userId;
    }

    /** Init is checked now; the placement becomes playable when onAdLoad runs. */
    public static void loadAd(final String placementId, final LoadAdCallback callback) {
        final boolean ok = initialized;
        Log.d(TAG, "loadAd, placementId=" + placementId + ", initialized=" + ok);
        post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    synchronized (playable) {
                        playable.add(placementId);
                    }
                    if (callback != null) {
                        callback.onAdLoad(placementId);
                    }
                } else if (callback != null) {
                    callback.onError(placementId, new VungleException("Vungle is not initialized"));
                }
            }
        });
    }

    public static boolean canPlayAd(String placementId) {
        synchronized (playable) {
            return playable.contains(placementId);
        }
    }

    /** A playable placement is used up now; its whole playback sequence runs in one posted task. */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        final boolean ok;
        synchronized (playable) {
            ok = playable.remove(placementId);
        }
        Log.d(TAG, "playAd, placementId=" + placementId + ", playable=" + ok + ", " + config);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (!ok) {
                    callback.onError(placementId, new VungleException("No playable ad for " + placementId));
                    return;
                }
                callback.onAdStart(placementId);
                callback.onAdViewed(placementId);
                callback.onAdRewarded(placementId);
                callback.onAdEnd(placementId, true, false);
                callback.onAdEnd(placementId);
            }
        });
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
