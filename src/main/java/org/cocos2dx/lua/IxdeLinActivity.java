/*
 * The launcher activity builds the plugins in onCreate and publishes them, and itself, through
 * static fields that the bridges read through the getters. It forwards what the system delivers.
 * Battery broadcasts become a percentage and strong accelerometer readings become shakes.
 * Permission answers go to Lua, activity results and saved state go to FacebookPlugin, and the
 * "info" extra of launching and new intents goes to ShareToAppPlugin. AppsFlyer's conversion and
 * app-open data go to AppFlyersPlugin. onResume and onPause register the shake listener and tell
 * Cocos2dxActivityUtil when queued tasks may run.
 */
package org.cocos2dx.lua;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.ggpoker.ixdelin.R;
import com.ixdelin.aflyer.AppFlyersPlugin;
import com.ixdelin.apk.OperatingApkPlugin;
import com.ixdelin.bill.BillingPlugin;
import com.ixdelin.common.Cocos2dxActivityUtil;
import com.ixdelin.facebook.FacebookPlugin;
import com.ixdelin.googlepay.GooglePayClient;
import com.ixdelin.share.ShareToAppPlugin;
import com.ixdelin.webview.WebViewPlugin;

import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The launcher activity. It creates the plugins that Lua reaches through the bridges and hands
 * them what the system delivers: activity results, permission answers, battery changes, shakes,
 * the launching intent's "info" extra and AppsFlyer's attribution.
 */
public class IxdeLinActivity extends Cocos2dxActivity {
	private static final String TAG = "IxdeLinActivity";
	/** A shake is an acceleration above this many g. */
	private static final float SHAKE_THRESHOLD = 2.5f;

	/**
	 * Set in onCreate and never cleared here; Cocos2dxActivityUtil.runOnGLThread reaches the
	 * activity through it.
	 */
	private static IxdeLinActivity sContext = null;
	/**
	 * Last battery percentage from batteryReceiver; stays 0 until the first broadcast arrives.
	 */
	public static int bLevel = 0;

	/**
	 * These plugin fields are static and are replaced on each onCreate; their getters return null
	 * before the first one.
	 */
	private static OperatingApkPlugin operatingApkPlugin = null;
	private static BillingPlugin billingPlugin = null;
	private static FacebookPlugin facebook = null;
	private static ShareToAppPlugin shareToApp = null;
	private static WebViewPlugin webViewPlugin = null;
	private static GooglePayClient googlePayClient = null;

	private SensorManager sensorManager;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Integer percentage: level 37 with scale 50 gives 37*100/50 = 74. A scale of 0 or
			// less falls back to the raw level instead of dividing by zero. A missing scale
			// defaults to 100, so the level is taken as a percent.
			bLevel = scale > 0 ? level * 100 / scale : level;
			Log.d(TAG, "battery, bLevel=" + bLevel);
			LuaCallManager.callBatteryResult(bLevel);
		}
	};

	private final SensorEventListener shakeListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0], y = event.values[1], z = event.values[2];
			// The magnitude is measured in g. A reading of (30, 30, 9.8) gives sqrt(1896.04) ≈
			// 43.5, and 43.5 / 9.81 ≈ 4.4 g, which counts as a shake. A phone at rest reads about
			// 1 g.
			double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
			if (gForce > SHAKE_THRESHOLD) {
				Log.d(TAG, "shake, gForce=" + gForce);
				// Every reading above the threshold makes its own call, so a long shake can reach
				// Lua several times.
				LuaCallManager.callshakeResult("1");
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	public static IxdeLinActivity getContext() {
		return sContext;
	}

	public static OperatingApkPlugin getOperatingApkPlugin() {
		return operatingApkPlugin;
	}

	public static BillingPlugin getBillingPlugin() {
		return billingPlugin;
	}

	public static FacebookPlugin getFacebook() {
		return facebook;
	}

	public static ShareToAppPlugin getShareToApp() {
		return shareToApp;
	}

	public static WebViewPlugin getWebViewPlugin() {
		return webViewPlugin;
	}

	public static GooglePayClient getGooglePayClient() {
		return googlePayClient;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the plugins are built, so anything that reads getContext during the setup
		// below already sees this activity.
		sContext = this;

		operatingApkPlugin = new OperatingApkPlugin();
		billingPlugin = new BillingPlugin();
		shareToApp = new ShareToAppPlugin();
		webViewPlugin = new WebViewPlugin();
		facebook = new FacebookPlugin();
		// Facebook gets the saved state here, which pairs with onSaveInstanceState below.
		facebook.onCreate(savedInstanceState, this);
		googlePayClient = new GooglePayClient();
		googlePayClient.onCreate();

		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Only the manager is fetched here; the listener is attached in onResume and detached in
		// onPause, so shakes are reported only while resumed.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		initAppsFlyer();
		handleShareInfo(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this newest intent rather than the
		// launching one.
		setIntent(intent);
		handleShareInfo(intent);
	}

	private void handleShareInfo(Intent intent) {
		// A null intent or a missing "info" extra forwards nothing.
		String info = intent != null ? intent.getStringExtra("info") : null;
		if (info != null) {
			Log.d(TAG, "handleShareInfo, info=" + info);
			shareToApp.setShareInfo(info);
		}
	}

	private void initAppsFlyer() {
		AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> data) {
				Log.d(TAG, "onConversionDataSuccess, data=" + data);
				// valueOf keeps missing keys as null, while String.valueOf turns a missing
				// is_first_launch into the text "null".
				AppFlyersPlugin.setAppFlyerData(valueOf(data.get("af_status")), valueOf(data.get("media_source")),
						valueOf(data.get("agency")), String.valueOf(data.get("is_first_launch")));
			}

			@Override
			public void onConversionDataFail(String error) {
				Log.d(TAG, "onConversionDataFail, error=" + error);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> data) {
				Log.d(TAG, "onAppOpenAttribution, data=" + data);
				// Only app opens whose link carries af_referrer_uid are forwarded, with the uid
				// and pid, and are then sent on by sendAppsFlyer.
				if (data.get("af_referrer_uid") != null) {
					AppFlyersPlugin.setAFStatus(data.get("af_referrer_uid"), data.get("pid"));
					AppFlyersPlugin.sendAppsFlyer();
				}
			}

			@Override
			public void onAttributionFailure(String error) {
				Log.d(TAG, "onAttributionFailure, error=" + error);
			}
		};
		// The listener is attached at init, which comes before start.
		AppsFlyerLib.getInstance().init(getString(R.string.af_dev_key), conversionListener, getApplicationContext());
		AppsFlyerLib.getInstance().start(this);
	}

	private static String valueOf(Object value) {
		return value == null ? null : value.toString();
	}

	/**
	 * Answers 1 when the permission of this type is granted. Otherwise asks for it and answers 0,
	 * and the user's answer reaches Lua later through onRequestPermissionsResult. A type with no
	 * permission answers -1.
	 */
	public int onRequirePermiss(int type) {
		String permission;
		// Only types 2, 7 and 8 map to a permission; any other type answers -1 without asking.
		switch (type) {
			case 2:
				permission = Manifest.permission.POST_NOTIFICATIONS;
				break;
			case 7:
				permission = Manifest.permission.READ_EXTERNAL_STORAGE;
				break;
			case 8:
				permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
				break;
			default:
				Log.d(TAG, "onRequirePermiss, unknown type=" + type);
				return -1;
		}
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return 1;
		}
		// The type doubles as the request code, so onRequestPermissionsResult receives it as
		// requestCode.
		requestPermissions(new String[] { permission }, type);
		return 0;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first result counts. An empty array, as when the request is interrupted, counts
		// as denied. Lua then gets 1 or -1, not the request code.
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		Log.d(TAG, "onRequestPermissionsResult, requestCode=" + requestCode + ", granted=" + granted);
		LuaCallManager.callPermissionResult(granted ? 1 : -1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebook.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);
		// This comes after super.onResume, so tasks queued by runOnResumed while paused run now,
		// in their queued order.
		Cocos2dxActivityUtil.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(shakeListener);
		Cocos2dxActivityUtil.onPause();
	}

	@Override
	protected void onDestroy() {
		// This undoes the registerReceiver call in onCreate before the activity goes away.
		unregisterReceiver(batteryReceiver);
		googlePayClient.destroy();
		super.onDestroy();
	}
}
