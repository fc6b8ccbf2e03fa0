// Stand-in (stubs/) for AppsFlyer's LinkGenerator: builds the invite link locally, with no network,
// and posts it to the listener on the main looper.
package com.appsflyer.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appsflyer.CreateOneLinkHttpTask;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class LinkGenerator {
    private static final String TAG = "LinkGenerator";

    private String channel = "";
    private String referrerUid = "";

    LinkGenerator() {
    }

    public LinkGenerator setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public LinkGenerator setReferrerUID(String referrerUid) {
        this.referrerUid = referrerUid;
        return this;
    }

    /** The link is built now; onResponse(link) is posted. */
    public void generateLink(Context context, final CreateOneLinkHttpTask.ResponseListener listener) {
        final String link = "https://" + context.getPackageName()
                + "/invite?pid=af_app_invites&af_channel=" + encode(channel)
                + "&af_referrer_uid=" + encode(referrerUid);
        Log.d(TAG, "generateLink, link=" + link);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResponse(link);
                }
            }
        });
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
