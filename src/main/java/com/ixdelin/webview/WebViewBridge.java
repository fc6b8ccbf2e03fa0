/*
 * Static entry points that forward show, sized-show and delete requests to the web view plugin
 * held by IxdeLinActivity. Each call logs and does nothing more when no plugin is registered.
 * Otherwise it posts the real work to the UI thread, so the dialog is created and dismissed there
 * whatever thread the caller is on.
 */
package com.ixdelin.webview;

import android.util.Log;

import com.ixdelin.common.Cocos2dxActivityUtil;

import org.cocos2dx.lua.IxdeLinActivity;

public class WebViewBridge {
    private static final String TAG = "WebViewBridge";

    public static void showWebView(final String url) {
        Log.d(TAG, "showWebView");
        // The plugin is checked now and fetched again when the posted task runs.
        if(IxdeLinActivity.getWebViewPlugin() != null) {
            Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    IxdeLinActivity.getWebViewPlugin().showWebView(url);
                }
            });
        }
    }

    /**
     * param is passed through unparsed; WebViewPlugin.showSmallWebView reads it as JSON.
     */
    public static void showSmallWebView(final String param) {
        Log.d(TAG, "showSmallWebView, param:"+param);
        if(IxdeLinActivity.getWebViewPlugin() != null) {
            Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    IxdeLinActivity.getWebViewPlugin().showSmallWebView(param);
                }
            });
        }
    }

    public static void delWebView() {
        Log.d(TAG, "delWebView");
        if(IxdeLinActivity.getWebViewPlugin() != null) {
            Cocos2dxActivityUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    IxdeLinActivity.getWebViewPlugin().delWebView();
                }
            });
        }
    }
}
