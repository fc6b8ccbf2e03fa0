/*
 * Tests LuaCallManager's static helpers in a launched activity: battery, permissions, shake
 * sensor, build and device info, push and advertising ids, pasteboard, share, rating, Crashlytics,
 * gallery and settings. Values sent to Lua are read back from handles with lua(); the others are
 * checked from the return values. Build values, permissions, sensors and resolvers are set through
 * Robolectric shadows before or between calls.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVMRuntime;

public class LuaCallManagerTest extends ActivityTestBase {

    @Test
    public void batteryBroadcastSetsLevelAndReachesLua() {
        launch();
        LuaCallManager.setBatteryCallbackId(11);
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(Arrays.asList("42"), lua(11));
        assertEquals(42, LuaCallManager.getBatteryLevel());
    }

    @Test
    public void notificationPermissionIsAskedAndEachAnswerReachesLua() {
        launch();
        LuaCallManager.setPermissionCall(12);
        // Code 2 asks for POST_NOTIFICATIONS and returns 0 while the answer is pending.
        assertEquals(0, LuaCallManager.requirePermission(2));
        PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(ask.requestedPermissions));
        ExampleMain.answerPermission(activity, false);
        assertEquals(0, LuaCallManager.requirePermission(2));
        // A denial sends "-1", and a second request while another is pending still returns 0.
        assertEquals(Arrays.asList("-1"), lua(12));
        ExampleMain.answerPermission(activity, true);
        // The later grant sends "1" to the same handle.
        assertEquals(Arrays.asList("-1", "1"), lua(12));
    }

    @Test
    public void permissionAnsweredWithoutAskingForStorageUnknownAndGranted() {
        launch();
        assertEquals(1, LuaCallManager.requirePermission(7));
        assertEquals(1, LuaCallManager.requirePermission(8));
        // Codes 7 and 8 answer 1, and code 3 answers -1, all without asking.
        assertEquals(-1, LuaCallManager.requirePermission(3));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once granted, code 2 answers 1 directly, and no request is recorded.
        assertEquals(1, LuaCallManager.requirePermission(2));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void onlyStrongShakesWhileOpenReachLua() {
        launch();
        LuaCallManager.setShakeCall(13);
        LuaCallManager.openShake();
        // At rest, with only gravity on z, nothing is reported; the 30/30 reading sends one "1",
        // and after closeShake nothing more arrives.
        shake(0f, 0f, 9.8f);
        shake(30f, 30f, 9.8f);
        LuaCallManager.closeShake();
        shake(30f, 30f, 9.8f);
        assertEquals(Arrays.asList("1"), lua(13));
    }

    private void shake(float... values) {
        Sensor sensor = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).build();
        // The event goes to every accelerometer listener registered with the SensorManager.
        shadowOf(activity.getSystemService(SensorManager.class))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    @Test
    public void checkSimulatorSeesEmulatorFingerprint() {
        launch();
        assertEquals(0, LuaCallManager.checkSimulator());
        // An emulator-style fingerprint turns the result from 0 to 1.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:15/AP3A/1:userdebug/dev-keys");
        assertEquals(1, LuaCallManager.checkSimulator());
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        ShadowBuild.setModel("Pixel 9");
        ShadowBuild.setBrand("google");
        launch();
        assertEquals("Pixel 9", LuaCallManager.getDeviceModel());
        assertEquals("google", LuaCallManager.getDeviceBrand());
        assertEquals(64, LuaCallManager.getSystemByte());
        ShadowVMRuntime.setIs64Bit(false);
        // The value is 64 on a 64-bit runtime and 0 once the runtime reports 32-bit.
        assertEquals(0, LuaCallManager.getSystemByte());
        assertEquals("1.0", LuaCallManager.getVersion());
        assertEquals("1", LuaCallManager.getVersionCode());
        assertEquals("15", LuaCallManager.getSystemVersion());
        assertEquals(Environment.getExternalStorageDirectory().getPath(), LuaCallManager.getStoreageDirectory());
        assertEquals(0, LuaCallManager.getNotHeight());
        assertEquals("", LuaCallManager.getDeviceId());
        // The notch height is 0, and device id and MAC address come back empty.
        assertEquals("", LuaCallManager.getMacAddress());
    }

    @Test
    public void gcmPushIdComesFromLaunchIntentUntilCleaned() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("pushId", "push-7"));
        assertEquals("push-7", LuaCallManager.getGcmPushId());
        LuaCallManager.cleanGcmPushId();
        // Cleaning resets the id to "0", and a later intent without a pushId extra leaves it "0".
        assertEquals("0", LuaCallManager.getGcmPushId());
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals("0", LuaCallManager.getGcmPushId());
    }

    @Test
    public void advertisingIdIsFetchedInBackgroundAndKept() {
        launch();
        LuaCallManager.runAdvertisingId();
        settle();
        // The id is fetched off the main thread, so settling first lets it be stored; a second run
        // keeps the same value.
        String id = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        assertEquals(id, LuaCallManager.getAdvertisingId());
        LuaCallManager.runAdvertisingId();
        settle();
        assertEquals(id, LuaCallManager.getAdvertisingId());
    }

    @Test
    public void drmUdidIsSha256OfDeviceUniqueId() {
        launch();
        // Expected as 64 upper-case hex digits, the SHA-256 of the DRM unique id that
        // ShadowWidevineDrm supplies.
        assertEquals("338CD833066FF92ABE2E5952F5D601BA57CD8DAB324630DDA964AB35D98F8248",
                LuaCallManager.getDrmUdid());
    }

    @Test
    public void udidIsNeitherReadNorStoredFromApi33() {
        launch();
        LuaCallManager.setUdid("udid-9");
        // On this SDK the udid is neither stored nor read, and no permission is requested.
        assertEquals("", LuaCallManager.getUdid());
        assertFalse(activity.getSharedPreferences(LuaCallManager.STORE_NAME, 0).contains("NEW_UDID"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pasteboardTextIsReadBackAfterDelay() {
        launch();
        LuaCallManager.setPasteboard("copied 10");
        // The text is read back only after a settle.
        settle();
        assertEquals("copied 10", LuaCallManager.getPasteboard());
    }

    @Test
    public void localShareStartsChooserForPlainText() {
        launch();
        LuaCallManager.showLocalShare("join my table");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("join my table", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingOpensMarketOrToastsWithoutStore() {
        launch();
        LuaCallManager.openRating();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=com.ggpoker.ixdelin"), market.getData());
        // With checkActivities on, starting an intent that nothing resolves throws, so the second
        // call shows the toast with its leading space.
        shadowOf(activity.getApplication()).checkActivities(true);
        LuaCallManager.openRating();
        assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firebaseCallsReachCrashlytics() {
        launch();
        LuaCallManager.setFirebaseUserId("user-14");
        LuaCallManager.setFirebaseMessage("table 14");
        LuaCallManager.recordException("boom 14");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseCrashlytics");
        assertEquals("setUserId user-14", logs.get(0).msg);
        assertEquals("log table 14", logs.get(1).msg);
        // The three calls reach Crashlytics in order, and the exception carries the given message.
        assertEquals("boom 14", logs.get(2).throwable.getMessage());
    }

    @Test
    public void galleryGetsImageFileAndMissingFileFails() throws Exception {
        launch();
        File png = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LuaCallManager.setGalleryCallbackId(15);
        LuaCallManager.saveImgToGallery(png.getPath(), "winning hand");
        LuaCallManager.saveImgToGallery(new File(activity.getFilesDir(), "none.png").getPath(), "x");
        // The existing PNG gives "1" and the missing file gives "0"; only the first adds a
        // MediaStore row, named with the given title.
        assertEquals(Arrays.asList("1", "0"), lua(15));
        assertEquals("winning hand", shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    }

    @Test
    public void settingsOpenAppDetails() {
        launch();
        LuaCallManager.goIntentSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is a package: URI built from the app's own id.
        assertEquals(Uri.parse("package:com.ggpoker.ixdelin"), settings.getData());
    }
}
