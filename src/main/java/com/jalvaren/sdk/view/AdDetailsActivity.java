/*
 * Shows a local HTML page in a WebView, asks that page's redirect script to open the path from the
 * intent, and reports the URLs visited. onCreate reads the url_path and tid extras, sets up the
 * WebView and loads the asset page. The WebViewClient then logs each started URL with a timestamp,
 * calls redirect on each finished page, and sends the history with the tid to OfferCache for
 * upload. Market links are handed to the store app, and after a load error the finished pages are
 * also opened in a system browser. A static IAdResponseCallback is told of navigations and errors,
 * and leaving the activity finishes it.
 */
package com.jalvaren.sdk.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.logic.OfferCache;
import com.jalvaren.sdk.utils.DateFormatter;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows an ad's landing page in a WebView
 */
public class AdDetailsActivity extends Activity {
    /** The url path key */
    public static final String URL_PATH_KEY = "url_path";
    /** Intent key of the ad tid */
    public static final String TID_KEY = "tid_key";
    /** Ad tid passed in the intent */
    private String mAdTid;
    /** Page path passed to the redirect script */
    private String urlPath;
    /** Android resources ID value type */
    public static final String ANDROID_RESOURCE_TYPE_STRING = "string";
    /** Listener notified when the WebView loads or fails */
    private static IAdResponseCallback webLoadListener;
    private static final String TAG = AdDetailsActivity.class.getSimpleName();
    private WebView mWebView;
    /** The jump to google market */
    private static boolean openMarketed;
    /** Set when a page of this activity fails to load; the page is then opened in a browser */
    private boolean openFailure;
    private FrameLayout mContainer;
    /** Client-side internal access page file */
    private String htmlPath = "file:///android_asset/AdDetails.html";
    /**
     * Handles page loads and records the visited URLs for reporting
     */
    private WebViewClient webViewClient = new WebViewClient() {
        // These live as long as the client, so urlHistory keeps growing across pages and each
        // report carries every URL started so far.
        JSONObject reportData = new JSONObject();
        JSONArray urlHistory = new JSONArray();

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // The page load is cancelled on any certificate error rather than continued.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The default implementation passes the request's URL to the String overload below, so
            // both paths reach the market handling.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogPrinter.i("Appcoach", "shouldOverrideUrlLoading Url :" + url);
            // Fires on every navigation, once, also for a market link that opens the store.
            if (null != webLoadListener) {
                webLoadListener.onSuccess(null, null);
            }
            boolean result = false;
            if (url.startsWith("market://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (checkGooglePlayExists(AdDetailsActivity.this)) {
                    intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // If no app can take the link, returning false lets the WebView try to load the
                // URL itself.
                if (intent.resolveActivity(getPackageManager()) == null) {
                    result = false;
                } else {
                    startActivity(intent);
                    // Once the store opens, the WebView is taken out of its container so it no
                    // longer shows.
                    if (mWebView.getParent() != null && mWebView instanceof ViewGroup) {
                        ((ViewGroup) mWebView.getParent()).removeView(mWebView);
                    }
                    openMarketed = true;
                    result = true;
                }
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            JSONObject object = new JSONObject();
            // Each started page becomes an entry holding its url and a local time with
            // milliseconds, appended in start order.
            String currentTime = DateFormatter.formatCurrentDate("yyyy-MM-dd HH:mm:ss:SSS");
            try {
                object.put("url", url);
                object.put("time", currentTime);
                urlHistory.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (null != mWebView) {
                //通过js进行页面跳转
                mWebView.loadUrl("javascript:redirect(" + toJsString(urlPath) + ")");
                // On versions below KitKat, images are held back in onCreate and are let through
                // once a page finishes.
                if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
                    mWebView.getSettings().setLoadsImagesAutomatically(true);
                }
                mWebView.getSettings().setBlockNetworkImage(false);
            }
            // Set by onReceivedError, so this activity's later finished pages also open the browser.
            if (openFailure) {
                openBrowserApplication(AdDetailsActivity.this, url);
            }
            try {
                reportData.put("urls", urlHistory);
                // A null or blank tid is reported as an empty string.
                if (null != mAdTid && !"".equals(mAdTid.trim())) {
                    reportData.put("tid", mAdTid);
                } else {
                    reportData.put("tid", "");
                }
                OfferCache cache = OfferCache.getInstance(AdDetailsActivity.this);
                // The report is queued through the static addRedirect, and then the cache is asked
                // to upload.
                OfferCache.addRedirect(reportData);
                cache.uploadOffers();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            openFailure = true;
            // A resource id of 0 is treated as a missing string and skips the toast.
            int messageId = OfferwallHelper.getResourceId(AdDetailsActivity.this, ANDROID_RESOURCE_TYPE_STRING, "appcoach_offerwall_open_faulire");
            if (webLoadListener != null) {
                // The failure carries no request, code 0 and no message.
                webLoadListener.onFailure(null, 0, null);
            }
            if (messageId != 0) {
                Toast.makeText(AdDetailsActivity.this, AdDetailsActivity.this.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * a event monitoring for webView requests
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero animations make the activity appear without a transition.
        overridePendingTransition(0, 0);
        getIntentData();
        mWebView = new WebView(this);
        // From KitKat on, the view draws in a hardware layer and loads images at once; older
        // versions draw in software and wait for the first finished page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
            mWebView.getSettings().setLoadsImagesAutomatically(true);
        } else {
            mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            mWebView.getSettings().setLoadsImagesAutomatically(false);
        }
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Network images stay blocked, and cached content is preferred over the network, until
        // onPageFinished lifts the image block.
        mWebView.getSettings().setBlockNetworkImage(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebView.getSettings().setBuiltInZoomControls(true);
        // JavaScript must be on for the redirect call in onPageFinished to run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setWebChromeClient(webChromeClient);
        // The container becomes the content view, so destroyWebview can later detach the WebView
        // from it.
        mWebView.loadUrl(htmlPath);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.setLayoutParams(lp);
        mContainer = new FrameLayout(this);
        mContainer.setLayoutParams(lp);
        mContainer.addView(mWebView);
        setContentView(mContainer);
    }

    /**
     * Get intent data
     */
    private void getIntentData() {
        // Either extra may be absent and then stays null; toJsString and the tid check in
        // onPageFinished handle that case.
        urlPath = getIntent().getStringExtra(URL_PATH_KEY);
        mAdTid = getIntent().getStringExtra(TID_KEY);
    }

    // Quotes a value as a JavaScript string literal for use in a javascript: URL
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "\\u0025");
    }

    private static boolean checkGooglePlayExists(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean hasGooglePlay;
        try {
            // True only when the store package is found and enabled; a failed lookup counts as
            // absent.
            ApplicationInfo ai = pm.getApplicationInfo("com.android.vending", PackageManager.GET_UNINSTALLED_PACKAGES);
            if (ai != null && ai.enabled) {
                hasGooglePlay = true;
            } else {
                hasGooglePlay = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            hasGooglePlay = false;
            e.printStackTrace();
        }
        return hasGooglePlay;
    }

    private static void openBrowserApplication(Context context, String distURL) {
        // A null or empty URL does nothing; if no system browser is found, the intent stays
        // implicit and the system picks the handler.
        if (!TextUtils.isEmpty(distURL)) {
            ComponentName browserComponentName = getDefaultBrowserComponentName(context);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            LogPrinter.i("Appcoach", "Do`t find system browser");
            if (browserComponentName != null) {
                intent.setComponent(browserComponentName);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(distURL));
            context.startActivity(intent);
        }
    }

    // Returns the first system app that can view web URLs, or null
    private static ComponentName getDefaultBrowserComponentName(Context context) {
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        // The fixed http URL only gives the query a web scheme to match; the first result with
        // FLAG_SYSTEM wins, in the order the package manager returns them.
        intent.setData(Uri.parse("http://www.baidu.com"));

        for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, 0)) {
            if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                return new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
            }
        }
        return null;
    }

    /**
     * The settings WebView callback listener
     *
     * @param listener notified when a page loads or fails to load
     */
    public static void setOnWebLoadListener(IAdResponseCallback listener) {
        // Static, so one listener serves every instance and stays set after the activity is gone,
        // until it is replaced.
        webLoadListener = listener;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the activity, for example when the store or a browser opens over it.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyWebview();
    }

    /**
     * Destroy mWebView
     */
    private void destroyWebview() {
        // Detaches the WebView from its container, stops and clears it, and loads a blank page;
        // destroy comes last because the WebView cannot be used after it.
        if (null != mWebView && null != mContainer) {
            mWebView.removeAllViews();
            mContainer.removeView(mWebView);
            mContainer.removeAllViews();
            mWebView.stopLoading();
            mWebView.clearCache(true);
            mWebView.clearHistory();
            mWebView.freeMemory();
            mWebView.loadUrl("about:blank");
            mWebView.destroy();

        }
    }
}
