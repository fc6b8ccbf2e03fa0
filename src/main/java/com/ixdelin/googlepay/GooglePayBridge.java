/*
 * Lua calls the public static methods to start Play billing work on the GooglePayClient held by
 * IxdeLinActivity, and to register one Lua function handle for each kind of answer. The
 * package-level callLua methods deliver a string result to the matching handle. Each delivery
 * waits in Cocos2dxActivityUtil.runOnResumed until the activity is resumed, then hops to the GL
 * thread, where Lua runs. The five handles are shared static state; -1 means none is registered,
 * so a result sent before Lua registers its handle is only logged and then dropped.
 */
package com.ixdelin.googlepay;

import android.util.Log;

import com.ixdelin.common.Cocos2dxActivityUtil;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IxdeLinActivity;

/**
 * Lua's entry points for Google Play purchases. Requests go to the GooglePayClient that
 * IxdeLinActivity holds; its answers go back to the Lua function handles set below, on the GL
 * thread once the activity is resumed.
 */
public class GooglePayBridge {

  private static final String TAG = "GooglePayBridge";

  /**
   * Each handle starts at -1, the value callLua treats as "no handle".
   */
  private static int setupCompleteCallback = -1;
  private static int loadProductCompleteCallback = -1;
  private static int purchaseCompleteCallback = -1;
  private static int consumeCompleteCallback = -1;
  private static int failedCallback = -1;

  public static void setSetupCompleteCallback(int callback) {
    // The handle being replaced is released first, so switching from handle 12 to 15 releases 12
    // and keeps only 15.
    if (setupCompleteCallback != -1) {
      Cocos2dxLuaJavaBridge.releaseLuaFunction(setupCompleteCallback);
      setupCompleteCallback = -1;
    }
    setupCompleteCallback = callback;
  }

  public static void setLoadProductCompleteCallback(int callback) {
    if (loadProductCompleteCallback != -1) {
      Cocos2dxLuaJavaBridge.releaseLuaFunction(loadProductCompleteCallback);
      loadProductCompleteCallback = -1;
    }
    loadProductCompleteCallback = callback;
  }

  public static void setPurchaseCompleteCallback(int callback) {
    if (purchaseCompleteCallback != -1) {
      Cocos2dxLuaJavaBridge.releaseLuaFunction(purchaseCompleteCallback);
      purchaseCompleteCallback = -1;
    }
    purchaseCompleteCallback = callback;
  }

  public static void setConsumeCompleteCallback(int callback) {
    if (consumeCompleteCallback != -1) {
      Cocos2dxLuaJavaBridge.releaseLuaFunction(consumeCompleteCallback);
      consumeCompleteCallback = -1;
    }
    consumeCompleteCallback = callback;
  }

  public static void setFailedCallback(int callback) {
    if (failedCallback != -1) {
      Cocos2dxLuaJavaBridge.releaseLuaFunction(failedCallback);
      failedCallback = -1;
    }
    failedCallback = callback;
  }

  public static void playStoreInit() {
    Log.d(TAG, "playStoreInit");
    // getGooglePayClient returns null until IxdeLinActivity.onCreate has run, so these entry
    // points need the activity to exist.
    IxdeLinActivity.getGooglePayClient().playStoreInit();
  }

  /**
   * Lua passes no arrays, so the ids come comma separated.
   */
  public static void querySkuDetails(String ids) {
    Log.d(TAG, "querySkuDetails, ids=" + ids);
    // For example, "a,b" gives two ids; String.split drops trailing empty strings, so "a,b," also
    // gives two, while "" gives one empty id.
    IxdeLinActivity.getGooglePayClient().querySkuDetails(ids.split(","));
  }

  public static void makePurchase(String sku, String uid, String orderId) {
    Log.d(TAG, "makePurchase, sku=" + sku + ", uid=" + uid + ", orderId=" + orderId);
    IxdeLinActivity.getGooglePayClient().makePurchase(sku, uid, orderId);
  }

  public static void consumePurchase(String purchaseToken) {
    Log.d(TAG, "consumePurchase, purchaseToken=" + purchaseToken);
    IxdeLinActivity.getGooglePayClient().consumePurchase(purchaseToken);
  }

  static void callLuaSetupCompleteCallbackMethod(boolean isSuccess) {
    // The boolean is sent as the text "true" or "false", because callLua passes only strings.
    callLua(setupCompleteCallback, String.valueOf(isSuccess));
  }

  static void callLuaLoadProductCompleteCallbackMethod(String result) {
    callLua(loadProductCompleteCallback, result);
  }

  static void callLuaPurchaseCompleteCallbackMethod(String result) {
    callLua(purchaseCompleteCallback, result);
  }

  static void callLuaConsumeCompleteCallbackMethod(String result) {
    callLua(consumeCompleteCallback, result);
  }

  static void callLuaFailedCallbackMethod(String result) {
    callLua(failedCallback, result);
  }

  private static void callLua(final int callback, final String result) {
    Log.d(TAG, "callLua, callback=" + callback + ", result=" + result);
    // With no registered handle, the result goes no further than the log line above.
    if (callback == -1) {
      return;
    }
    // runOnResumed runs at once while the activity is resumed, or else queues until onResume. The
    // inner hop then moves the call to the GL thread. The handle and result are captured as final
    // values, so a setter called later does not redirect this delivery.
    Cocos2dxActivityUtil.runOnResumed(new Runnable() {
      @Override
      public void run() {
        Cocos2dxActivityUtil.runOnGLThread(new Runnable() {
          @Override
          public void run() {
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callback, result);
          }
        });
      }
    });
  }
}
