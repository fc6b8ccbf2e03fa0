/*
 * A dialog that hosts a WebView, loads one URL given at construction, and closes on its button or
 * the back key. The constructor sets the layout, and findViews must then run before setValues,
 * because setValues configures the WebView that findViews looks up. The inner client decides how
 * each navigation is handled. URLs starting with a prefix set through setLimitStrs are parsed as
 * intents and handed to another activity or to a fallback URL, while all others load in the same
 * view. A progress bar shows while a page is loading.
 */
package com.ixdelin.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.net.URISyntaxException;

public class WebViewDialog extends Dialog implements OnClickListener {

    private static final String TAG = "WebViewDialog";

    private WebView jWebView;
    private Button close;
    private ProgressBar bar;
    private String showUrl;

    /**
     * Prefixes shared by every instance. While this is null no URL is treated as an intent.
     */
    private static String[] limitStrs;

    public WebViewDialog(final Activity _context, final String _showUrl) {
        super(_context, android.R.style.Theme_Black_NoTitleBar);
        this.setContentView(com.ggpoker.ixdelin.R.layout.web_view);
        this.showUrl = _showUrl;
        findViews();
        setValues();
    }

    public static void setLimitStrs(String _limitStrsInStr) {
        // A comma-separated list such as "intent:,market:" becomes two prefixes. Surrounding
        // spaces are kept, so "a, b" yields " b" as the second one.
        limitStrs = _limitStrsInStr.split(",");
    }

    /**
     * 控件实例化
     */
    private void findViews() {
        this.close = this.findViewById(com.ggpoker.ixdelin.R.id.btn_close);
        this.jWebView = this.findViewById(com.ggpoker.ixdelin.R.id.jWebView);
        this.bar = this.findViewById(com.ggpoker.ixdelin.R.id.progressBar1);
        this.close.setOnClickListener(this);
    }

    /**
     * 设置控件值
     */
    private void setValues() {
        this.jWebView.setVerticalScrollBarEnabled(true);
        WebSettings webSettings = this.jWebView.getSettings();
        webSettings.setAllowFileAccess(true);
        // LOAD_NO_CACHE makes every load go to the network instead of being served from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webSettings.setDomStorageEnabled(true);
        // The client is set before loadUrl so that the first page's start and finish callbacks
        // already drive the progress bar.
        this.jWebView.setWebViewClient(new MyWebViewClient());
        this.jWebView.loadUrl(showUrl);
    }

    @Override
    public void onClick(View _v) {
        switch (_v.getId()) {
            case com.ggpoker.ixdelin.R.id.btn_close:
                this.dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always closes the dialog rather than going back in the page history.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.dismiss();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public class MyWebViewClient extends WebViewClient {

        public boolean shouldOverviewUrlLoading(WebView view, String _url) {
            Log.d(TAG, "shouldOverviewUrlLoading, url=" + _url);
            view.loadUrl(_url);
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView _view, String _url) {
            boolean isExist = false;
            // An unset or empty prefix list skips intent handling, so every URL loads in the view.
            if (limitStrs != null && limitStrs.length != 0) {
                for(String limitStr : limitStrs) {
                    // The loop keeps going after a hit; any one matching prefix is enough.
                    if(_url.startsWith(limitStr)) {
                        isExist = true;
                    }
                }
            }
            if (isExist) {
                try {
                    Context context = _view.getContext();
                    Intent intent = Intent.parseUri(_url, Intent.URI_INTENT_SCHEME);
                    if (intent != null) {
                        // Adding BROWSABLE and clearing the component and selector means the
                        // launch goes to any activity that accepts browsable intents, not to a
                        // specific component named in the URL.
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                        _view.stopLoading();
                        PackageManager packageManager = context.getPackageManager();
                        // When no activity matches, the intent's browser_fallback_url extra is
                        // loaded in the view instead.
                        ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                        if (info != null) {
                            context.startActivity(intent);
                        } else {
                            String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                            _view.loadUrl(fallbackUrl);
                        }
                        // Returns here whether an app was launched or the fallback was loaded, so
                        // the original URL is never loaded.
                        return true;
                    }
                } catch (URISyntaxException e) {
                    Log.e(TAG, "Can't resolve intent://", e);
                }
            }
            // Loading the URL explicitly and returning true keeps navigation inside this WebView.
            _view.loadUrl(_url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished, url=" + url);
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, third-party cookies are enabled per WebView; older versions
                // only set the global accept flag.
                cookieManager.setAcceptThirdPartyCookies(jWebView, true);
            } else {
                cookieManager.setAcceptCookie(true);
            }
            cookieManager.getCookie(url);
            // Hides the bar that onPageStarted showed, so it is visible only while a page is
            // loading.
            bar.setVisibility(View.GONE);
            view.requestFocus(View.FOCUS_DOWN);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView _view, String _url, Bitmap _favicon) {
            Log.d(TAG, "onPageStarted, url=" + _url);
            super.onPageStarted(_view, _url, _favicon);
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG, "onReceivedSslError");
        }

    }
}
