// Stand-in (stubs/) for Vungle's LoadAdCallback: the result of Vungle.loadAd, posted to the main
// looper.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface LoadAdCallback {
    void onAdLoad(String placementId);

    void onError(String placementId, VungleException exception);
}
