/*
 * Opens pages through WebViewBridge and checks the WebViewDialog it shows. dialog() settles the
 * looper and returns the latest dialog, and web() finds its WebView by id. The tests cover loading
 * a URL, the size and position of a scaled small window, dismissal by delWebView or the close
 * button, and routing of links against the prefixes given to setLimitStrs.
 */
package com.ixdelin.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ggpoker.ixdelin.R;

import org.cocos2dx.lua.ActivityTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WebViewTest extends ActivityTestBase {

    private Dialog dialog() {
        settle();
        return ShadowDialog.getLatestDialog();
    }

    private static WebView web(Dialog d) {
        return d.findViewById(R.id.jWebView);
    }

    @Test
    public void showWebViewLoadsUrlInDialog() {
        launch();
        WebViewBridge.showWebView("https://example.com/a");
        Dialog d = dialog();
        assertTrue(d instanceof WebViewDialog && d.isShowing());
        assertEquals("https://example.com/a", shadowOf(web(d)).getLastLoadedUrl());
    }

    @Test
    public void smallWebViewTakesScaledWindow() {
        launch();
        // Scale 0.5 halves both sides and offsets by a quarter, which centers the window; on a
        // 320-pixel-wide display this gives width 160 and x 80.
        WebViewBridge.showSmallWebView("{\"url\":\"https://example.com/s\",\"scaleW\":0.5,\"scaleH\":0.5}");
        Dialog d = dialog();
        assertTrue(d.isShowing());
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams wl = d.getWindow().getAttributes();
        assertEquals(display.getWidth() / 2, wl.width);
        assertEquals(display.getHeight() / 2, wl.height);
        assertEquals(display.getWidth() / 4, wl.x);
        assertEquals(display.getHeight() / 4, wl.y);
    }

    @Test
    public void delWebViewAndCloseButtonDismiss() {
        launch();
        WebViewBridge.showWebView("https://example.com/a");
        Dialog d = dialog();
        // delWebView dismisses the dialog only after a settle, which is why the looper is run
        // before the check.
        WebViewBridge.delWebView();
        settle();
        assertFalse(d.isShowing());
        WebViewBridge.showWebView("https://example.com/b");
        d = dialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.btn_close).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void limitedLinksLeaveWebViewOthersLoadInIt() {
        launch();
        // A comma-separated list of URL prefixes that are sent out of the web view.
        WebViewDialog.setLimitStrs("market://,intent://");
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The market intent needs a resolver, otherwise no activity could be started for it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        WebViewBridge.showWebView("https://example.com/a");
        WebView w = web(dialog());
        WebViewClient c = shadowOf(w).getWebViewClient();
        // Returning true means the web view does not load the link; it is started as an activity
        // instead.
        assertTrue(c.shouldOverrideUrlLoading(w, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
        c.shouldOverrideUrlLoading(w, "intent://x#Intent;scheme=zx;S.browser_fallback_url=https://example.com/f;end");
        // No activity is registered for this intent URL, so the web view loads its
        // browser_fallback_url.
        assertEquals("https://example.com/f", shadowOf(w).getLastLoadedUrl());
        c.shouldOverrideUrlLoading(w, "https://example.com/next");
        // A URL matching no listed prefix loads inside the web view.
        assertEquals("https://example.com/next", shadowOf(w).getLastLoadedUrl());
    }
}
