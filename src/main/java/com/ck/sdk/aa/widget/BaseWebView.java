/*
 * WebView for ad pages that reports one outcome per page load through loadState and does not
 * handle touches itself.
 */
package com.ck.sdk.aa.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 广告网页：每次加载结束或失败时回调 loadState
 */
public class BaseWebView extends WebView {
    /**
     * Reset when a page starts and set on an error, so a load reports success only if no error
     * came in between.
     */
    private boolean loadFailed;

    public BaseWebView(Activity context) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadFailed = false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadFailed = true;
                loadState(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A failed load also ends with onPageFinished; it was reported already.
                if (!loadFailed) {
                    loadState(true);
                }
            }
        });
    }

    /**
     * 网页加载结果
     */
    public void loadState(boolean isSuccess) {
    }

    /**
     * Taps are left to the dialog's root, which counts them as the ad click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because WebView's own handler is skipped, the page does not scroll or follow links from
        // touches on this view.
        return false;
    }
}
