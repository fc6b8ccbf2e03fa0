/*
 * Static bridge between Lua and OperatingApkPlugin for three jobs: installing an APK, merging a
 * patch into a new APK, and unzipping an archive. For each job, Lua first registers a callback
 * handle and then calls the start method, which forwards to the plugin held by IxdeLinActivity.
 * The plugin reports back through the matching result method, which invokes the stored Lua
 * function on the Cocos2d-x GL thread through runOnGLThread. Each job has its own static slot, so
 * each keeps one callback at a time.
 */
package com.ixdelin.apk;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.IxdeLinActivity;

public class OperatingApkBridge {
    private static final String TAG = "OperatingApkBridge";

    /**
     * Lua function handles, one per job; -1 marks an empty slot.
     */
    private static int installCallback = -1;
    private static int mergeApkCallback = -1;
    private static int unZipCallback = -1;

    public static void setInstallResult(int call) {
        if (installCallback != -1){
            Cocos2dxLuaJavaBridge.releaseLuaFunction(installCallback);
            installCallback = -1;
        }
        // Passing -1 releases the current handle and leaves the slot empty.
        if (call != -1)
            installCallback = call;
    }

    public static void startInstallApk(final String apkPath) {
        IxdeLinActivity.getOperatingApkPlugin().startInstallApk(apkPath);
    }

    public static void installApkResult(final int result) {
        IxdeLinActivity.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The result code is sent as decimal text; for example, 1 becomes "1" and -1
                // becomes "-1".
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(installCallback, String.valueOf(result));
            }
        });
    }

    // 合并apk
    public static void setMergeApkResult(int call) {
        if (mergeApkCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mergeApkCallback);
            mergeApkCallback = -1;
        }
        if (call != -1)
            mergeApkCallback = call;
    }

    public static void startMergeApk(final String patchPath, final String newApkPath, final String patchMd5, final String newApkMd5) {
        Log.d(TAG, "startMergeApk, patchPath=" + patchPath + ", newApkPath:" + newApkPath + ", patchMd5:" + patchMd5 + ", newApkMd5:" + newApkMd5);

        IxdeLinActivity.getOperatingApkPlugin().startMergeApk(patchPath, newApkPath, patchMd5, newApkMd5);
    }

    public static void mergeApkResult(final String result) {
        IxdeLinActivity.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // result is passed through unchanged: either the plain string "failed" or the JSON
                // text built by startMergeApk.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mergeApkCallback, result);
            }
        });
    }

    //解压zip
    public static void setUnZipResult(int call) {
        if (unZipCallback != -1) {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(unZipCallback);
            unZipCallback = -1;
        }
        if (call != -1)
            unZipCallback = call;
    }

    public static void unZipFile(final String zipPath, final String filePath) {
        Log.d(TAG, "unZipFile, zipPath = " + zipPath + ", filePath = " + filePath);

        IxdeLinActivity.getOperatingApkPlugin().unZip(zipPath, filePath);
    }

    public static void unZipResult(final int value) {
        IxdeLinActivity.getContext().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // unZip sends 0 for failure and unZipFile sends 1 for success, so Lua receives "0"
                // or "1".
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(unZipCallback, String.valueOf(value));
            }
        });
    }
}
