// Stand-in (stubs/) for AppsFlyer's AppsFlyerLib: keeps the dev key and listener, logs events, and
// on start reports conversion data read from the launching intent's deep link (Non-organic when it
// carries a "pid" parameter, Organic otherwise), posted to the main looper after 500 ms.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final long CONVERSION_DELAY_MS = 500;
    private static final String PREFS_NAME = "appsflyer_stub";
    private static final String KEY_LAUNCHED = "launched";

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener listener;

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.d(TAG, "init, devKey=" + devKey + ", listener=" + listener);
        this.devKey = devKey;
        this.listener = listener;
        return this;
    }

    /**
     * The link is read now; after 500 ms the first-launch flag is read and set, then
     * onConversionDataSuccess and (for a link with "pid") onAppOpenAttribution run in one task.
     */
    public void start(Context context) {
        if (devKey == null) {
            Log.d(TAG, "start, not initialized, nothing reported");
            return;
        }
        final Context appContext = context;
        final AppsFlyerConversionListener target = listener;
        final Uri link = launchLink(context);
        Log.d(TAG, "start, link=" + link);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean firstLaunch = markLaunched(appContext);
                if (target == null) {
                    Log.d(TAG, "start, no listener, isFirstLaunch=" + firstLaunch);
                    return;
                }
                Map<String, Object> conversion = new LinkedHashMap<>();
                if (link == null) {
                    conversion.put("af_status", "Organic");
                    conversion.put("is_first_launch", firstLaunch);
                    target.onConversionDataSuccess(conversion);
                    return;
                }
                Map<String, String> params = new LinkedHashMap<>();
                for (String name : link.getQueryParameterNames()) {
                    params.put(name, link.getQueryParameter(name));
                }
                conversion.put("af_status", "Non-organic");
                conversion.put("media_source", params.get("pid"));
                conversion.put("is_first_launch", firstLaunch);
                for (Map.Entry<String, String> param : params.entrySet()) {
                    conversion.putIfAbsent(param.getKey(), param.getValue());
                }
                target.onConversionDataSuccess(conversion);
                target.onAppOpenAttribution(params);
            }
        }, CONVERSION_DELAY_MS);
    }

    public void setCustomerUserId(String customerUserId) {
        Log.d(TAG, "setCustomerUserId, id=" + customerUserId);
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, customerUserId);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "logEvent, name=" + eventName + ", values=" + eventValues);
    }

    /** The launching activity's data link when it has a non-empty "pid" parameter, else null. */
    private static Uri launchLink(Context context) {
        if (!(context instanceof Activity) || ((Activity) context).getIntent() == null) {
            return null;
        }
        Uri data = ((Activity) context).getIntent().getData();
        if (data == null || !data.isHierarchical() || TextUtils.isEmpty(data.getQueryParameter("pid"))) {
            return null;
        }
        return data;
    }

    /** Returns true only the first time for this install, and records the launch. */
    private static boolean markLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean first = !prefs.getBoolean(KEY_LAUNCHED, false);
        if (first) {
            prefs.edit().putBoolean(KEY_LAUNCHED, true).commit();
        }
        return first;
    }
}
