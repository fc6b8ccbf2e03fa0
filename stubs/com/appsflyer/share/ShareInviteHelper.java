// Stand-in (stubs/) for AppsFlyer's ShareInviteHelper: hands out a LinkGenerator for invite links.
package com.appsflyer.share;

import android.content.Context;

public final class ShareInviteHelper {
    private ShareInviteHelper() {
    }

    public static LinkGenerator generateInviteUrl(Context context) {
        return new LinkGenerator();
    }
}
