/*
 * Holds one WebViewDialog at a time: each show request first dismisses the current dialog, then
 * creates and shows a new one. showWebView opens the dialog at its default size. showSmallWebView
 * reads a URL and width and height fractions from a JSON string, and places a window of that size
 * in the middle of the display. delWebView dismisses the current dialog and forgets it.
 * WebViewBridge calls these methods on the UI thread.
 */
package com.ixdelin.webview;

import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import org.cocos2dx.lua.IxdeLinActivity;
import org.json.JSONObject;

public class WebViewPlugin {

    private static final String TAG = "WebViewPlugin";

    /**
     * The dialog currently shown, or null; each show call replaces it.
     */
    WebViewDialog dialog = null;

    public void showWebView(String url) {
        Log.d(TAG, "showWebView");
        delWebView();
        dialog = new WebViewDialog(IxdeLinActivity.getContext(), url);
        dialog.show();
    }

    public void showSmallWebView(String param) {
        Log.d(TAG, "showSmallWebView");
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        String url = null;
        double scaleW = 0, scaleH = 0;
        try {
            JSONObject object = new JSONObject(param);
            // getString and getDouble throw on a missing key, so parsing stops at the first
            // missing field. A missing url stays null and ends the method, while a missing scale
            // stays 0.
            url = object.getString("url");
            scaleW = object.getDouble("scaleW");
            scaleH = object.getDouble("scaleH");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        if(url == null || url.isEmpty()) {
            return;
        }
        // A zero or missing fraction means full size along that axis.
        if (scaleW == 0) {
            scaleW = 1.0;
        }
        if (scaleH == 0) {
            scaleH = 1.0;
        }
        Display display = IxdeLinActivity.getContext().getWindowManager().getDefaultDisplay();
        int dWidth = display.getWidth();
        int dHeight = display.getHeight();
        int width = (int)(dWidth * scaleW);
        int height = (int)(dHeight * scaleH);
        // Centers the window. For example, on a 1080x1920 display with scales 0.8 and 0.5, width
        // 864 and height 960 give x 108 and y 480.
        int x = (int)((dWidth - width) * 0.5);
        int y = (int)((dHeight - height) * 0.5);
        Log.d(TAG, "x:"+x+", y:"+y+", w:"+width+", h:"+height);

        dialog = new WebViewDialog(IxdeLinActivity.getContext(), url);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // LEFT|TOP gravity makes wl.x and wl.y offsets from the top-left corner, so the centering
        // offsets apply directly.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        wl.x = x;
        wl.y = y;
        wl.width = width;
        wl.height = height;

        window.setAttributes(wl);
        dialog.show();
    }

    public void delWebView() {
        if(dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
