/*
 * Exposes static entry points that Lua game code calls through the Cocos2d-x Lua/Java bridge to
 * read device and app facts, use the clipboard, share text, open store or settings pages, save
 * images and report to Firebase Crashlytics. Results that arrive later (permission, shake,
 * battery, gallery) go back to Lua through function handles held in static fields. Each setter
 * frees the previous handle, and each delivery waits for a resumed activity and then runs on the
 * GL thread. A device identifier is kept in SharedPreferences and mirrored to a dot-prefixed file
 * under the storage root, so either copy can restore the other. Context comes from the static
 * IxdeLinActivity.getContext().
 */
package org.cocos2dx.lua;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils;
import com.safedk.android.internal.partials.Cocos2DFilesBridge;
import com.safedk.android.utils.Logger;
import com.ixdelin.common.Cocos2dxActivityUtil;
import com.ixdelin.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class LuaCallManager {
	private static final String TAG = "LuaCallManager";
	public static final String STORE_NAME = "STORE_NAME";//存储的key
	private static final String STORE_UDID = "NEW_UDID";
	private static final String filePath = ".System_1/";
	private static final String udidPath = ".vtoken.txt";
	private static final String joidPath = ".vntoken.txt";
	private static final String STORE_JOID = "JOID";
	private static final String Empty_Mac = "00:00:00:00:00:00";
	private static final String Miui_Mac = "02:00:00:00:00:00";
	private boolean isAdvertising = false;

	/**
	 * Answers some permission types without asking. Types 7 and 8 return 1 on Android 13 and
	 * later, and type 2 returns 1 below Android 13. Every other case goes to the activity's
	 * onRequirePermiss, whose code is returned unchanged; getUdid treats -1 from it as refusal.
	 */
	public static int requirePermission(int type) {
		if (type == 7 || type == 8) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
				return 1;
			}
		} else if (type == 2) {
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
				return 1;
			}
		}
		return IxdeLinActivity.getContext().onRequirePermiss(type);
	}

	/**
	 * Lua function handle for permission results; -1 means none is registered.
	 */
	private static int permissionCallbackId = -1;

	/**
	 * Releases the old Lua handle before storing the new one, so a replaced callback is not kept
	 * alive by the bridge.
	 */
	public static void setPermissionCall(int rfunc) {
		if (permissionCallbackId != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(permissionCallbackId);
			permissionCallbackId = -1;
		}
		permissionCallbackId = rfunc;
	}

	/**
	 * The result reaches Lua as a decimal string, for example 1 becomes "1". Delivery waits until
	 * the activity is resumed, then hops to the GL thread, so Lua is never called from the
	 * caller's thread.
	 */
	public static void callPermissionResult(final int result) {
		Cocos2dxActivityUtil.runOnResumed(new Runnable() {
			@Override
			public void run() {
				Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(permissionCallbackId, String.valueOf(result));
					}
				});
			}
		});
	}

	private static int shakeCallbackId = -1;

	public static void setShakeCall(int rfunc) {
		if (shakeCallbackId != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(shakeCallbackId);
			shakeCallbackId = -1;
		}
		shakeCallbackId = rfunc;
	}

	/**
	 * Gate flag, 1 after openShake and 0 after closeShake; shake results are dropped while it is
	 * 0.
	 */
	private static int isOpenShake = 0;

	public static void openShake() {
		isOpenShake = 1;
	}

	public static void closeShake() {
		isOpenShake = 0;
	}

	/**
	 * Delivers only when a callback is registered and shaking is switched on; otherwise the result
	 * is discarded, not queued.
	 */
	public static void callshakeResult(final String result) {
		if (shakeCallbackId == -1) return;
		if ( isOpenShake == 0) return;
		Cocos2dxActivityUtil.runOnResumed(new Runnable() {
			@Override
			public void run() {
				Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(shakeCallbackId, result);
					}
				});
			}
		});
	}

	private static int batteryCallbackId = -1;
	public static void setBatteryCallbackId(int rfunc) {
		if (batteryCallbackId != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(batteryCallbackId);
			batteryCallbackId = -1;
		}
		batteryCallbackId = rfunc;
	}

	/**
	 * Nothing is sent while no battery callback is registered; the level reaches Lua as a string,
	 * for example 85 becomes "85".
	 */
	public static void callBatteryResult(final int bLevel) {
		if (batteryCallbackId == -1) return;
		Cocos2dxActivityUtil.runOnResumed(new Runnable() {
			@Override
			public void run() {
				Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(batteryCallbackId, String.valueOf(bLevel));
					}
				});
			}
		});
	}

	/**
	 * Returns the static level held by IxdeLinActivity rather than querying the system, so it is
	 * only as fresh as that field.
	 */
	public static int getBatteryLevel() {
		return IxdeLinActivity.bLevel;
	}

	/**
	 * 判断是否运行在虚拟机内
	 */
	public static int checkSimulator() {
		// Returns an int rather than a boolean so the value passes easily across the Lua bridge.
		if (CheckVirtualFunc.isRunInVirtual()) {
			Log.d(TAG, "isRunInVirtual");
			return 1;
		}
		return 0;
	}

	/**
	 * 判断当前是哪个系统位数
	 * @return
	 */
	public static int getSystemByte() {
		// Returns 64 when the runtime reports 64-bit and 0 in every other case: below Lollipop,
		// when a reflective lookup yields null, when the result is not a Boolean, or when any
		// Throwable is raised.
		int result = 0;
		try {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return 0;
			// VMRuntime is a hidden runtime class, so it is reached by reflection and every step
			// is null-checked.
			final Class<?> vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
			if(vmRuntimeClass == null) return 0;
			final Method getRuntime = vmRuntimeClass.getDeclaredMethod("getRuntime");
			if(getRuntime == null) return 0;
			final Object runtime = getRuntime.invoke(null);
			if(runtime == null) return 0;
			final Method is64Bit = vmRuntimeClass.getDeclaredMethod("is64Bit");
			if(is64Bit == null) return 0;
			final Object boolResult = is64Bit.invoke(runtime);
			final boolean is64bit = (boolResult instanceof Boolean) && ((Boolean) boolResult).booleanValue();
			result = is64bit ? 64:0;

		} catch (final Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取设备型号
	 * @return
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 获取硬件信息
	 * @return
	 */
	public static String getDeviceBrand() {
		return Build.BRAND;
	}

	/**
	 * 获取应用版本号
	 * @return
	 * @throws Exception
	 */
	public static String getVersion()throws Exception {
		// Throws when the package manager cannot find this package; the caller gets the exception.
		return IxdeLinActivity.getContext().getPackageManager().getPackageInfo(IxdeLinActivity.getContext().getPackageName(), 0).versionName;
	}

	/**
	 * 获取系统版本
	 * @return
	 */
	public static String getSystemVersion(){
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * 获取应用代码
	 * @return
	 */
	public static String getVersionCode()throws Exception {
		int versionCode = IxdeLinActivity.getContext().getPackageManager().getPackageInfo(IxdeLinActivity.getContext().getPackageName(), 0).versionCode;
		return String.valueOf(versionCode);
	}

	/**
	 * 启动时 获取推送id
	 */
	public static String getGcmPushId()throws Exception {
		// Scans the launch intent's extras for the key "pushId" and logs every extra on the way.
		// It returns "0" when the context, the extras or the key is absent.
		String pushid = null;
		IxdeLinActivity context = IxdeLinActivity.getContext();
		if (context != null) {
			Intent intent = context.getIntent();
			if (intent.getExtras() != null) {
				for (String key : intent.getExtras().keySet()) {
					Object value = intent.getExtras().get(key);
					Log.d(TAG, "key=" + key + ", value=" + value);
					if (key.equals("pushId")) {
						pushid = value.toString();
					}
				}
			}
		}
		Log.d(TAG, "getGcmPushId, pushId:" + pushid);
		return pushid == null ? "0" : pushid;
	}
	/** 启动时 清理推送id
	 */
	public static void cleanGcmPushId() {
		Log.d(TAG, "cleanGcmPushId");
		IxdeLinActivity context = IxdeLinActivity.getContext();
		if (context != null) {
			Intent intent = context.getIntent();
			if (intent != null) {
				// Overwrites the extra with the int 0, so a later getGcmPushId returns "0" through
				// Integer.toString rather than the old id.
				intent.putExtra("pushId", 0);
			}
		}
	}

	public static String getStoreageDirectory() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/**
	 * Ends the process at once, so activity lifecycle callbacks such as onDestroy do not run.
	 */
	public static void exitApp() {
		System.exit(0);
	}

	/**
	 * GMS
	 * 获取广告id
	 * @return
	 */
	private static String advertisingId = "";
	public static String getAdvertisingId() {
		Log.w(TAG, "getAdvertisingId, advertisingId=" + advertisingId);
		return advertisingId;
	}
	/**
	 * Does nothing unless Google Play services reports SUCCESS. The lookup runs on a background
	 * thread because getAdvertisingIdInfo blocks and must not run on the main thread. A failure is
	 * only logged and leaves the previous value in place.
	 */
	public static void runAdvertisingId()  {
		Context applicationContext = IxdeLinActivity.getContext().getApplicationContext();
		if (applicationContext != null) { // GMS
			int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext);
			if(isGooglePlayServicesAvailable == ConnectionResult.SUCCESS){
				Cocos2dxActivityUtil.runOnBGThread(new Runnable() {
					@Override
					public void run() {
						Context applicationContext = IxdeLinActivity.getContext().getApplicationContext();
						if (applicationContext != null) {
							try {
								advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext).getId();
								Log.d(TAG, "runAdvertisingId------, id=" + advertisingId);
							} catch (Exception e) {
								Log.e(TAG, e.getMessage(), e);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * 获取drmId
	 * @return
	 */
	public static String getDrmUdid() {
		String drmId = null;
		MediaDrm mediaDrm = null;
		try {
			// Builds the scheme UUID from the two constants and opens a MediaDrm session for it.
			final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
			mediaDrm = new MediaDrm(WIDEVINE_UUID);
			byte[] widevineID = mediaDrm.getPropertyByteArray("deviceUniqueId");
			// Hashes the raw property so only a SHA-256 hex string leaves this method, never the
			// device bytes themselves.
			drmId = digest(widevineID, "SHA-256");
			Log.w(TAG, "getDrmUdid, drmId=" + drmId);

		} catch (UnsupportedSchemeException e) {
			e.printStackTrace();
			Log.w(TAG, "getDrmUdid, drmId is null");

		} finally {
			if (mediaDrm != null) {
				// close() is used from Android P on; earlier versions only offer release().
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
					mediaDrm.close();
				} else {
					mediaDrm.release();
				}
			}
		}

		return drmId != null ? drmId : "";
	}
	/**
	 * Renders the digest as uppercase hex, two characters per byte, so SHA-256's 32 bytes give 64
	 * characters. For example, byte 0x0A becomes "0A" and byte -1 becomes "FF". It returns "" when
	 * the algorithm is unavailable.
	 */
	private static String digest(byte[] info, String algorithm) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
			messageDigest.update(info);
			byte[] byteBuffer = messageDigest.digest();
			StringBuilder hexBuilder = new StringBuilder();
			for (byte b : byteBuffer) {
				hexBuilder.append(String.format("%02X", b));
			}
			return hexBuilder.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String getUdid() {
		// On Android 13 and later the stored identifier is never consulted, and the method returns
		// "".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return "";
		}
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// On Android 6 to 12, permission type 7 is checked first, and a result of -1 stops the
			// lookup with "".
			int code = requirePermission(7);
			Log.d(TAG, "getUdid, code=" + code);
			if (code == -1) {
				return "";
			}
		}
		String udid = "";
		String outUdid = readStoreData(udidPath);
		Log.d(TAG, "getUdid, udid, outUdid=" + outUdid);

		Context applicationContext = IxdeLinActivity.getContext().getApplicationContext();
		if (applicationContext != null) {
			SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
			udid = sharedPreferences.getString(STORE_UDID,"");
			Log.d(TAG, "getUdid, udid, preUdid=" + udid);
			// The preferences copy wins: when it is non-empty, the file copy is rewritten if it is
			// missing or different. For example, preferences "abc" and file "xyz" give a file of
			// "abc" and a result of "abc".
			if (!"".equals(udid) && !TextUtils.isEmpty(udid)) {
				if (!"".equals(outUdid) && !TextUtils.isEmpty(outUdid)) {
					if (!udid.equals(outUdid)) {
						writeStoreData(udid, udidPath);
					}
				} else {
					writeStoreData(udid, udidPath);
				}

			} else if (!"".equals(outUdid) && !TextUtils.isEmpty(outUdid)) {
				udid = outUdid;
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(STORE_UDID, outUdid);
				editor.commit();	// 提交数据
			}
		} else {
			// Without an application context, only the file copy can supply the value.
			if (!"".equals(outUdid) && !TextUtils.isEmpty(outUdid)) {
				udid = outUdid;
			}
		}

		return udid != null ? udid : "";
	}

	/**
	 * Ignores empty or null input. Otherwise it stores the value in both places that getUdid
	 * reads, so the two copies agree afterwards. It does nothing on Android 13 and later.
	 */
	public static void setUdid(String udid) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return;
		}
		Log.d(TAG, "setUdid, udid:" + udid);
		if (!"".equals(udid) && !TextUtils.isEmpty(udid)) {
			Context applicationContext = IxdeLinActivity.getContext().getApplicationContext();
			if (applicationContext != null) {
				SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(STORE_UDID, udid);
				editor.commit();	// 提交数据
			}
			writeStoreData(udid, udidPath);
		}
	}

	/**
	 * 读取存储目录数据
	 * @param fileName
	 * @return
	 */
	private static String readStoreData(String fileName) {
		String udid = "";
		// From Android 11 on, file storage is skipped entirely and "" is returned, so getUdid then
		// relies only on preferences.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Log.d(TAG, "readStoreData, android 11");
			return udid;
		}
		FileUtil fileUtil = new FileUtil();
		String basePath = fileUtil.getSDPath();
		if (!(udid.equals(basePath)) && !TextUtils.isEmpty(basePath)) {
			File jfile = new File(basePath + filePath + fileName);
			if (jfile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(jfile);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
					// Only the first line is read. An empty file yields null, which getUdid's
					// TextUtils.isEmpty checks treat as empty.
					udid = reader.readLine();
					reader.close();
					Log.d(TAG, "readStoreData, udid, fileName=" + fileName + ", udid=" + udid);
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		} else {
			Log.d(TAG, "readStoreData, udid, basePath is nil");
		}
		return udid;
	}

	/**
	 * 存储到存储目录中
	 * @param udid
	 * @param fileName
	 */
	private static void writeStoreData(String udid, String fileName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Log.d(TAG, "writeStoreData, android 11");
			return;
		}
		FileUtil fileUtil = new FileUtil();
		String basePath = fileUtil.getSDPath();
		if (!("".equals(basePath)) && !TextUtils.isEmpty(basePath)) {
			// Creates the parent folder and then the file if either is missing. Failures are
			// logged and the write is still attempted.
			File file = new File(basePath + filePath);
			if (!file.exists()) {
				Log.d(TAG, "writeStoreData, udid, file1 is not");
				file.mkdirs();
			}
			File jfile = new File(basePath + filePath + fileName);
			if (!jfile.exists()) {
				Log.d(TAG, "writeStoreData, udid, file is not");
				try {
					jfile.createNewFile();
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
			try {
				Log.d(TAG, "writeStoreData, fileName=" + fileName + ", udid=" + udid);
				FileOutputStream fos = Cocos2DFilesBridge.fileOutputStreamCtor(jfile);
				// Writes the string's bytes in the platform default charset; exceptions are logged
				// and not passed to the caller.
				fos.write(udid.getBytes());
				fos.close();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		} else {
			Log.e(TAG, "writeStoreData, udid, basePath is nil");
		}
	}

	public static void setPasteboard(final String str) {
		Log.d(TAG, "setPasteboard, str=" + str);
		// Sets the clip on the UI thread after a 50 ms delay, so the call returns before the
		// clipboard changes.
		Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
			@Override
			public void run() {
				Context applicationContext = IxdeLinActivity.getContext().getApplicationContext();
				if (applicationContext != null) {
					ClipboardManager clipboard =  (ClipboardManager)applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(ClipData.newPlainText("Label", str));
				}
			}
		}, 50L);
	}
	/**
	 * Returns the text of the first clip item only. Non-text items, an empty clipboard or an
	 * absent service all give "".
	 */
	public static String getPasteboard() {
		ClipboardManager clipboard =  (ClipboardManager)IxdeLinActivity.getContext().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard != null) {
			if (clipboard.hasPrimaryClip()) {
				int count = clipboard.getPrimaryClip().getItemCount();
				if (count > 0) {
					ClipData.Item primClip = clipboard.getPrimaryClip().getItemAt(0);
					String str = primClip.getText() == null ? "" : primClip.getText().toString();
					if (!TextUtils.isEmpty(str)) {
						Log.d(TAG, "getPasteboard, str=" + str);
						return str;
					}
				}
			}
		}
		return "";
	}

	/**
	 * 分享
	 * @param content
	 */
	public static void showLocalShare(String content) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_TEXT, content);
		shareIntent.setType("text/plain");
		// 设置分享列表的标题，并且每次都显示分享列表
		safedkStartActivity(IxdeLinActivity.getContext(), Intent.createChooser(shareIntent, "share"));
	}

	/**
	 * Only Android P and later can report a cutout; older versions, or missing insets or cutout
	 * data, give 0.
	 */
	public static int getNotHeight() {
		int notchHeight = 0;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			WindowInsets rootWindowInsets = IxdeLinActivity.getContext().getWindow().getDecorView().getRootWindowInsets();
			if (rootWindowInsets == null) {
				return notchHeight;
			}
			DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
			if (displayCutout == null) {
				return notchHeight;
			}
			if (displayCutout.getBoundingRects() == null) {
				return notchHeight;
			}
			notchHeight = displayCutout.getSafeInsetTop();
		}
		Log.d(TAG,"notHeight:" + notchHeight);
		// Caps the inset at 50, so 80 becomes 50 while 30 stays 30.
		return  notchHeight > 50 ? 50 : notchHeight;
	}

	/**
	 * 去评分
	 */
	public static void openRating() {
		// Opens this app's page through a market: URI. When no app handles that scheme, a toast is
		// shown instead.
		String gotoMarket = "market://details?id=" + IxdeLinActivity.getContext().getPackageName();
		Uri uri = Uri.parse(gotoMarket);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			safedkStartActivity(IxdeLinActivity.getContext(), intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(IxdeLinActivity.getContext(), " unable to find market app", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 设置用户标识
	 * @param str
	 */
	public static void setFirebaseUserId(String str) {
		// Tags later Crashlytics reports with this user id.
		FirebaseCrashlytics.getInstance().setUserId(str);
	}
	public static void setFirebaseMessage(String str) {
		// Adds the string as a log line attached to the next Crashlytics report.
		FirebaseCrashlytics.getInstance().log(str);
	}
	public static void recordException(String str) {
		// Wraps the text in a new Exception so it is recorded as a non-fatal report; the stack
		// trace points here, not at the Lua caller.
		Exception exception = new Exception(str);
		FirebaseCrashlytics.getInstance().recordException(exception);
	}

	private static int galleryCallbackId = -1;

	/**
	 * Same replacement rule as the other callback setters: the old handle is released first.
	 */
	public static void setGalleryCallbackId(int rfunc) {
		if (galleryCallbackId != -1) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(galleryCallbackId);
			galleryCallbackId = -1;
		}
		galleryCallbackId = rfunc;
	}

	/**
	 * 保存图片到相册
	 * @param path
	 * @param describe
	 */
	public static void saveImgToGallery(String path, String describe) {
		// A missing file is reported to Lua as 0 at once, without touching the media store.
		File file = new File(path);
		if (!file.exists()) {
			Log.d(TAG, "saveImgToGallery, 图片不存在, path=" + path);
			callSaveGallery(0);
			return;
		}

		try {

			Context applicationContext = IxdeLinActivity.getContext().getApplicationContext();
			// 把文件插入到系统图库
			MediaStore.Images.Media.insertImage(applicationContext.getContentResolver(), file.getAbsolutePath(), describe, null);
			// 通知图库更新
			applicationContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			// Reports 1 once insertImage and the scan broadcast return without throwing;
			// FileNotFoundException reports 0.
			callSaveGallery(1);

		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			callSaveGallery(0);
		}
	}

	/**
	 * Sends 1 or 0 as a string to the gallery callback, and nothing when none is registered.
	 */
	public static void callSaveGallery(final int isSuc) {
		if (galleryCallbackId == -1) return;
		Cocos2dxActivityUtil.runOnResumed(new Runnable() {
			@Override
			public void run() {
				Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(galleryCallbackId, String.valueOf(isSuc));
					}
				});
			}
		});
	}

	/**
	 * 去设置权限
	 */
	public static void goIntentSetting() {

		// Opens this package's system details page, where the user can change its permissions; any
		// launch error is only logged.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", IxdeLinActivity.getContext().getPackageName(), null);
		intent.setData(uri);
		try {
			safedkStartActivity(IxdeLinActivity.getContext(), intent);
		} catch (Exception e) {
			Log.d(TAG, "goIntentSetting, error=" + e.getMessage());
		}

	}

	/**
	 * Always returns "", whatever the device.
	 */
	public static String getDeviceId() {
		return "";
	}

	/**
	 * Always returns "".
	 */
	public static String getMacAddress() {
		return "";
	}

	// 启动 Activity 前交给 SafeDK 记录并检测广告点击
	public static void safedkStartActivity(IxdeLinActivity activity, Intent intent) {
		Logger.d("SafeDK-Special|SafeDK: Call> Lorg/cocos2dx/lua/IxdeLinActivity;->startActivity(Landroid/content/Intent;)V");
		// A null intent is ignored quietly instead of reaching startActivity.
		if (intent == null) {
			return;
		}
		BrandSafetyUtils.detectAdClick(intent, "org.coco2dx");
		activity.startActivity(intent);
	}
}
