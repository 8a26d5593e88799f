package com.jalvaren.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.jalvaren.sdk.logic.OfferCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

/**
 * Static flags are shared by every offerwall open. openOfferwall resets both, so only the most
 * recent call's outcome is tracked.
 */
public final class OfferwallHelper {
    // Set once a market link has been handed to the store app
    static boolean marketOpened;
    // Set when the hidden offerwall page failed to load
    static boolean pageFailed;

    public interface OfferwallListener {
        void onOpened();

        void onFailed();
    }

    public static void openOfferwall(Context context, final ViewGroup root, String url, final String tid) {
        openOfferwall(context, root, url, tid, null);
    }

    public static void openOfferwall(Context context, final ViewGroup root, String url) {
        openOfferwall(context, root, url, null, null);
    }

    public static void openOfferwall(final Context context, final ViewGroup root, String url, final String tid, final OfferwallListener listener) {
        if (root == null) {
            throw new IllegalArgumentException("ViewGroup is empty");
        }
        if (!NetworkUtils.isNetworkAvailable(context)) {
            Toast.makeText(context,
                    OfferwallHelper.isChineseLocale() ? "\u7f51\u7edc\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc"
                            : "The network disable, please check.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reset before loading so the flags from an earlier open cannot suppress or force the
        // browser fallback in onPageFinished.
        marketOpened = false;
        pageFailed = false;

        final String offerwallUrl = url;
        // Posting to root builds the WebView on the thread that handles root's messages, as
        // WebView requires, even when this method is called from another thread.
        root.post(new Runnable() {

            @Override
            public void run() {
                WebView webview = new WebView(context);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                else
                    webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                {
                    webview.getSettings().setSupportZoom(false);
                    webview.getSettings().setRenderPriority(
                            WebSettings.RenderPriority.HIGH);
                    // Network images stay blocked until onPageFinished clears this, so the page
                    // text loads first.
                    webview.getSettings().setBlockNetworkImage(true);
                    webview.getSettings().setCacheMode(
                            WebSettings.LOAD_CACHE_ELSE_NETWORK);
                    webview.getSettings().setBuiltInZoomControls(true);
                    webview.getSettings().setJavaScriptEnabled(true);
                    // Below API 19 images stay off until onPageFinished turns them on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        webview.getSettings().setLoadsImagesAutomatically(true);
                    else
                        webview.getSettings().setLoadsImagesAutomatically(false);
                }
                webview.setWebViewClient(new WebViewClient() {
                    // One object and array per client. The array collects every URL started in
                    // this WebView, and each onPageFinished uploads all URLs seen so far.
                    JSONObject mObj = new JSONObject();
                    JSONArray mArray = new JSONArray();

                    @Override
                    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                                   SslError error) {
                        super.onReceivedSslError(view, handler, error);
                        // Pages with certificate errors are not loaded
                        handler.cancel();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        LogPrinter.i("Appcoach", "shouldOverrideUrlLoading Url :" + url);

                        boolean overrided = false;
                        // Only market links are intercepted. Any other URL goes to the default
                        // handling, and the hidden WebView follows the redirect itself.
                        if (url.startsWith("market://")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));

                            // The store activity is forced only when that package is installed and
                            // enabled. Otherwise any handler of the market URI may open it.
                            if (OfferwallHelper.isMarketInstalled(context)) {
                                intent.setClassName("com.android.vending",
                                        "com.android.vending.AssetBrowserActivity");
                            }
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // If nothing can handle the intent, the method returns false and the
                            // WebView handles the URL itself.
                            if (intent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(intent);
                                if (webview.getParent() != null && webview instanceof ViewGroup)
                                    ((ViewGroup) webview.getParent()).removeView(webview);

                                // Setting this stops onPageFinished from also opening the final
                                // page in a browser.
                                marketOpened = true;
                                if (listener != null) {
                                    listener.onOpened();
                                }
                                overrided = true;
                            }
                        } else {
                            overrided = super.shouldOverrideUrlLoading(view, url);
                        }
                        return overrided;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        JSONObject obj = new JSONObject();
                        String time = DateFormatter.formatCurrentDate("yyyy-MM-dd HH:mm:ss:SSS");
                        try {
                            obj.put("url", url);
                            obj.put("time", time);
                            mArray.put(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        super.onPageStarted(view, url, favicon);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if (webview.getSettings().getLoadsImagesAutomatically() == false)
                            webview.getSettings().setLoadsImagesAutomatically(true);
                        webview.getSettings().setBlockNetworkImage(false);
                        // If no market link was taken and no load error occurred, the finished URL
                        // is handed to an external browser.
                        if ((marketOpened == false) && pageFailed == false) {
                            openInBrowser(context, url);
                            if (listener != null) {
                                listener.onOpened();
                            }
                        }
                        try {
                            mObj.put("urls", mArray);
                            // A null, empty or whitespace-only tid is sent as an empty string, so
                            // the key is always present.
                            if(null != tid && !"".equals(tid.trim()))
                                mObj.put("tid", tid);
                            else
                                mObj.put("tid", "");
                            OfferCache cache = OfferCache.getInstance(context);
                            OfferCache.addRedirect(mObj);
                            cache.uploadOffers();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The page has been handed on (or has failed), so the hidden WebView is
                        // done and is freed.
                        webview.destroy();
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description,
                                                String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                        // Marks the load as failed, so the browser fallback is skipped.
                        pageFailed = true;
                        // getIdentifier returns 0 when the host app defines no such string. In
                        // that case no toast is shown, but the listener is still notified.
                        int id = OfferwallHelper.getResourceId(context, "string",
                                "appcoach_offerwall_open_faulire");
                        if (listener != null) {
                            listener.onFailed();
                        }
                        if (id != 0) {
                            Toast.makeText(context,
                                    context.getResources().getString(id),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // The page loads invisibly. The user only sees the store or browser it leads to.
                webview.setVisibility(View.GONE);
                webview.loadUrl(offerwallUrl);
            }
        });

    }

    /**
     * Returns false both when the store package is missing and when it is disabled.
     */
    static boolean isMarketInstalled(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_UNINSTALLED_PACKAGES);
            if (info != null && info.enabled) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null or empty URL does nothing. When no system browser is found, the intent stays implicit
     * and the platform picks the handler.
     */
    static void openInBrowser(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            ComponentName systemBrowser = findSystemBrowser(context);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            LogPrinter.i("Appcoach", "Do`t find system browser");
            if (systemBrowser != null) {
                intent.setComponent(systemBrowser);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    /**
     * Returns the first handler of a plain http view intent that belongs to a system app, in the
     * order the package manager lists them, or null if there is none.
     */
    private static ComponentName findSystemBrowser(Context context) {
        Intent browserIntent = new Intent();
        ComponentName systemBrowser = null;
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("http://www.baidu.com"));
        List<ResolveInfo> resolveInfoList = context.getPackageManager()
                .queryIntentActivities(browserIntent, 0);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            int flags = resolveInfo.activityInfo.applicationInfo.flags;
            if ((flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
                systemBrowser = new ComponentName(
                        resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                break;
            }
        }

        return systemBrowser;
    }

    public static int getResourceId(Context context, String defType, String name) {
        return context.getResources().getIdentifier(name, defType,
                context.getPackageName());
    }

    /**
     * Returns null when the manifest has no APPCOACH_TOKEN meta-data.
     */
    public static String getToken(Context context) {
        String token = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                if (appInfo.metaData.containsKey("APPCOACH_TOKEN")) {
                    token = appInfo.metaData.getString("APPCOACH_TOKEN");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return token;
    }

    /**
     * Throws IllegalArgumentException when APPCOACH_SITEID is absent, because only
     * NameNotFoundException is caught. A purely numeric manifest value is stored as a number, so
     * getString yields null for it.
     */
    public static String getSiteId(Context context) {
        String siteId = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey("APPCOACH_SITEID")) {

                siteId = appInfo.metaData.getString("APPCOACH_SITEID");

            } else {
                throw new IllegalArgumentException(
                        "AndroidManifest.xml not found the APPCOACH_SITEID metaData");

            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return siteId;
    }

    /**
     * Falls back to the general token when no video-specific token is declared.
     */
    public static String getVideoToken(Context context) {
        String token = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey("APPCOACH_VIDEO_TOKEN")) {
                token = appInfo.metaData.getString("APPCOACH_VIDEO_TOKEN");
            } else {
                token = getToken(context);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return token;
    }

    /**
     * Falls back to getSiteId, so a manifest with neither site id throws.
     */
    public static String getVideoSiteId(Context context) {
        String siteId = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null && appInfo.metaData.containsKey("APPCOACH_VIDEO_SITEID")) {
                siteId = appInfo.metaData.getString("APPCOACH_VIDEO_SITEID");
            } else {
                siteId = getSiteId(context);
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return siteId;
    }

    public static StateListDrawable createStateDrawable(Context ctx, String normalAsset,
                                                        String pressedAsset) {
        return buildStateDrawable(loadAssetDrawable(ctx, normalAsset),
                loadAssetDrawable(ctx, pressedAsset));
    }

    /**
     * Order matters. StateListDrawable uses the first matching entry, and the empty state set
     * matches everything, so pressed must be added first.
     */
    public static StateListDrawable buildStateDrawable(Drawable normal,
                                                       Drawable pressed) {
        StateListDrawable drawable = new StateListDrawable();

        drawable.addState(new int[]{android.R.attr.state_pressed},
                pressed);
        drawable.addState(new int[]{}, normal);
        return drawable;
    }

    /**
     * Assets compiled as nine-patch carry a chunk and become a NinePatchDrawable. Others become a
     * plain BitmapDrawable. Returns null when the asset cannot be opened.
     */
    public static Drawable loadAssetDrawable(Context ctx, String assetFileName) {
        InputStream is = null;
        try {
            is = ctx.getAssets().open(assetFileName);
            Bitmap btp = BitmapFactory.decodeStream(is);

            final byte[] chunk = btp.getNinePatchChunk();
            if (chunk != null && chunk.length > 0)
                return new NinePatchDrawable(
                        btp, chunk, new Rect(), null);

            return new BitmapDrawable(btp);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (Exception ig) {
                }
        }

        return null;
    }

    /**
     * Adding 0.5 rounds to the nearest pixel. For example, 3dp at density 1.5 gives 4.5 + 0.5 =
     * 5.0, which becomes 5px.
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Only zh with country CN or TW counts. Other zh regions yield the bare "zh" tag and return
     * false.
     */
    public static boolean isChineseLocale() {
        String localeTag = getLocaleTag();

        return (localeTag != null && (localeTag.trim().equals("zh-CN") || localeTag.trim().equals(
                "zh-TW")));
    }

    /**
     * The country is lowercased before comparing. Languages without a listed region come back as
     * the bare language code.
     */
    private static String getLocaleTag() {
        Locale l = Locale.getDefault();

        String lang = l.getLanguage();
        String country = l.getCountry().toLowerCase();
        if ("zh".equals(lang)) {
            if ("cn".equals(country)) {
                lang = "zh-CN";
            } else if ("tw".equals(country)) {
                lang = "zh-TW";
            }

        } else if ("pt".equals(lang)) {
            if ("br".equals(country)) {
                lang = "pt-BR";
            } else if ("pt".equals(country)) {
                lang = "pt-PT";
            }
        }
        return lang;
    }

    /**
     * The fractional width is truncated, not rounded.
     */
    public static int measureTextWidth(Paint paint, String str) {
        return (int) paint.measureText(str);
    }

    /**
     * Ascent is negative, so the difference is the full line height. For example, ascent -20 and
     * descent 5 give 25. The result depends only on the paint's font.
     */
    public static int measureTextHeight(Paint paint, String str) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return (int) (metrics.descent - metrics.ascent);
    }

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Returns 0 when StatFs cannot read the path. The product is taken in long, e.g. 1000 blocks ×
     * 4096 bytes = 4,096,000.
     */
    public static long getAvailableStorageBytes() {
        File sdcardDir = Environment.getExternalStorageDirectory();
        String sdcard = sdcardDir.toString();
        long blockSize = 0;
        long availBlocks = 0;
        try {
            StatFs statFs = new StatFs(sdcard);
            availBlocks = statFs.getAvailableBlocks();
            blockSize = statFs.getBlockSize();
        } catch (RuntimeException e) {
            return 0;
        }
        return availBlocks * blockSize;
    }
}
