// Stand-in (stubs/) for AppsFlyer's AppsFlyerConversionListener: receives the conversion data and
// open attribution that AppsFlyerLib.start posts to the main looper.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
