/*
 * Checks which intent ShareToAppBridge starts depending on whether the target package is
 * installed, and how image files are passed as content URIs. install() registers a PackageInfo
 * with a chosen version code in Robolectric's package manager. next() settles and takes the next
 * started activity; sent() expects a direct ACTION_SEND to WhatsApp, and chosen() unwraps the
 * ACTION_SEND from a chooser. The last test checks that "info" extras from the launching and the
 * new intent reach Lua.
 */
package com.ixdelin.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;


import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.cocos2dx.lua.ActivityTestBase;
import org.junit.Test;

public class ShareTest extends ActivityTestBase {
    /**
     * The content URI expected for files/s.png, the file that image() writes into the activity's
     * files folder.
     */
    private static final Uri IMG = Uri.parse("content://com.ggpoker.ixdelin.fileprovider/files/s.png");

    private void install(String pkg, int version) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.versionCode = version;
        shadowOf(activity.getPackageManager()).installPackage(p);
    }

    private Intent next() {
        settle();
        // Returns null when nothing was started, which the no-app test relies on.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent sent() {
        Intent i = next();
        assertEquals(Intent.ACTION_SEND, i.getAction());
        assertEquals("com.whatsapp", i.getPackage());
        return i;
    }

    private Intent chosen() {
        Intent c = next();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    private String image() throws Exception {
        // One byte is enough because only the URI handed out is checked; the method returns the
        // file's path.
        return Files.write(new File(activity.getFilesDir(), "s.png").toPath(), new byte[] {1}).toString();
    }

    @Test
    public void facebookInfoOpensPageInAppOrBrowser() {
        launch();
        ShareToAppBridge.shareToFacebookInfo("ixdelin");
        // Without the Facebook app, the page opens as a plain https URL.
        assertEquals("https://www.facebook.com/ixdelin", next().getDataString());
        install("com.facebook.katana", 3002849);
        ShareToAppBridge.shareToFacebookInfo("ixdelin");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("fb://page/ixdelin", i.getDataString());
        install("com.facebook.katana", 3002850);
        ShareToAppBridge.shareToFacebookInfo("ixdelin");
        // From version code 3002850 the page is opened through the facewebmodal URL.
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/ixdelin", next().getDataString());
    }

    @Test
    public void specificSharesGoToInstalledApp() throws Exception {
        launch();
        install("com.whatsapp", 1);
        ShareToAppBridge.shareToSpecificInfo("com.whatsapp", "hello");
        Intent i = sent();
        assertEquals("hello", i.getStringExtra(Intent.EXTRA_TEXT));
        // The text is sent both as EXTRA_TEXT and as the "info" extra.
        assertEquals("hello", i.getStringExtra("info"));
        ShareToAppBridge.shareToSpecificImg("com.whatsapp", image());
        assertEquals(IMG, sent().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        ShareToAppBridge.shareToSpecificApp("com.whatsapp", image(), "hi");
        i = sent();
        assertEquals(IMG, i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("hi", i.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void specificShareWithoutAppFallsBackOrDoesNothing() throws Exception {
        launch();
        ShareToAppBridge.shareToSpecificInfo("com.whatsapp", "hello");
        // Without the app, a text share falls back to a chooser.
        assertEquals("hello", chosen().getStringExtra(Intent.EXTRA_TEXT));
        ShareToAppBridge.shareToSpecificImg("com.whatsapp", image());
        ShareToAppBridge.shareToSpecificApp("", image(), "hi");
        // An image share without the app, and an app share with an empty package, start nothing.
        assertNull(next());
    }

    @Test
    public void otherSharesGoThroughChooser() throws Exception {
        launch();
        ShareToAppBridge.shareToOtherInfo("hello");
        assertEquals("hello", chosen().getStringExtra(Intent.EXTRA_TEXT));
        ShareToAppBridge.shareToOtherImg(image());
        assertEquals(IMG, chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        ShareToAppBridge.shareToOtherApp(image(), "hi");
        Intent send = chosen();
        assertEquals(IMG, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("hi", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyFilesFromRawWritesShareScopa() throws Exception {
        launch();
        File dir = new File(activity.getFilesDir(), "a/b");
        ShareToAppBridge.copyFilesFromRaw("scopa.png", dir.getPath());
        settle();
        // The asset named "scopa.png" comes from the raw resource share_scopa and is written into
        // a/b, which did not exist before.
        byte[] raw = activity.getResources().openRawResource(com.ggpoker.ixdelin.R.raw.share_scopa).readAllBytes();
        assertArrayEquals(raw, Files.readAllBytes(new File(dir, "scopa.png").toPath()));
    }

    @Test
    public void openRawWebViewViewsUrl() {
        launch();
        ShareToAppBridge.openRawWebView("https://example.com/x");
        Intent i = next();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://example.com/x", i.getDataString());
    }

    @Test
    public void infoExtraOfLaunchingAndNewIntentReachesLua() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("info", "room=7"));
        ShareToAppPlugin.setInfoByIntent(201);
        assertEquals(List.of("room=7"), lua(201));
        controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("info", "room=8"));
        // The new intent's info is added after the launch one, and both go to the same handle in
        // order.
        assertEquals(List.of("room=7", "room=8"), lua(201));
    }
}
