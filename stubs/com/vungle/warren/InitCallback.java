// Stand-in (stubs/) for Vungle's InitCallback: the result of Vungle.init, posted to the main looper.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();

    void onError(VungleException exception);

    void onAutoCacheAdAvailable(String placementId);
}
