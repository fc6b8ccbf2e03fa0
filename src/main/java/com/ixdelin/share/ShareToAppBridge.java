/*
 * Static entry points for sharing text or images to other apps, copying a file to storage or
 * opening a web view. Each one posts a runnable to the UI thread with a delay of 50 and passes its
 * arguments unchanged to the share object returned by IxdeLinActivity.getShareToApp(). None of
 * them returns a value.
 */
package com.ixdelin.share;

import com.ixdelin.common.Cocos2dxActivityUtil;

import org.cocos2dx.lua.IxdeLinActivity;

public class ShareToAppBridge {
    private static final String TAG = "ShareToAppBridge";

    public static void shareToFacebookInfo(final String info) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {

            @Override
            public void run() {
                // getShareToApp() is called when the runnable runs, not when this method is
                // called, so the activity's share object at that moment is used.
                IxdeLinActivity.getShareToApp().shareToFacebookInfo(info);
            }

        }, 50);
    }

    public static void shareToSpecificInfo(final String packName,
                                           final String info) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {

            @Override
            public void run() {
                // Both the package name and the text are captured by the runnable and forwarded
                // unchanged.
                IxdeLinActivity.getShareToApp().shareToSpecificInfo(packName,
                        info);
            }

        }, 50);
    }

    public static void shareToSpecificImg(final String packName,
                                          final String uriImg) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {

            @Override
            public void run() {
                IxdeLinActivity.getShareToApp().shareToSpecificImg(packName,
                        uriImg);
            }

        }, 50);
    }

    public static void shareToSpecificApp(final String packName,
                                          final String uriImg, final String message) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {

            @Override
            public void run() {
                IxdeLinActivity.getShareToApp().shareToSpecificApp(packName,
                        uriImg, message);
            }

        }, 50);
    }

    public static void shareToOtherInfo(final String info) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                IxdeLinActivity.getShareToApp().shareToOtherInfo(info);
            }
        }, 50);
    }

    public static void shareToOtherImg(final String uriImg) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                IxdeLinActivity.getShareToApp().shareToOtherImg(uriImg);
            }
        }, 50);
    }

    public static void shareToOtherApp(final String uriImg, final String message) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                IxdeLinActivity.getShareToApp().shareToOtherApp(uriImg, message);
            }
        }, 50);
    }

    /**
     * The bridge name and the target differ: this forwards to copyShareScopa with the same file
     * name and storage path.
     */
    public static void copyFilesFromRaw(final String fileName,
                                        final String storagePath) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                IxdeLinActivity.getShareToApp().copyShareScopa(fileName,
                        storagePath);
            }
        }, 50);
    }

    public static void openRawWebView(final String url) {
        Cocos2dxActivityUtil.runOnUiThreadDelay(new Runnable() {
            @Override
            public void run() {
                // The url is opened through the share object's openRawWebView, after the same
                // delayed UI-thread post as the share calls.
                IxdeLinActivity.getShareToApp().openRawWebView(url);
            }
        }, 50);
    }

}
