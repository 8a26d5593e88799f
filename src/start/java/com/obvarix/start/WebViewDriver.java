/*
 * Shadows WebView for Robolectric. loadUrl still records the address and also remembers the
 * calling view in last; StartRun calls load when last differs from played. load walks the HTTP
 * redirect chain itself, calling the view's WebViewClient at each step as the engine would. It
 * then runs the SDK page's redirect script by loading its target.
 */
package com.obvarix.start;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Plays the browser engine's part for a WebView under Robolectric, which loads no pages: it
 * remembers the last WebView given a page to load (also one never attached to a window), and
 * {@link #load} fetches that page by HTTP, following redirects and calling the WebViewClient as
 * a WebView does, and the script of the SDK's own page that opens an address.
 */
@Implements(WebView.class)
public class WebViewDriver extends ShadowWebView {
    /**
     * The WebView that most recently had loadUrl called, javascript: loads included; StartRun
     * reads it after each action.
     */
    public static WebView last;
    /** the WebView whose page {@link #load} played last */
    public static WebView played;

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Set after the shadow's own bookkeeping, so getLastLoadedUrl already holds the new
        // address.
        last = real;
    }

    /** Loads the page last given to the view; returns the URL the load ended on. */
    public static String load(WebView view) {
        played = view;
        return load(view, ((ShadowWebView) Shadow.extract(view)).getLastLoadedUrl());
    }

    private static String load(WebView view, String url) {
        ShadowWebView shadow = Shadow.extract(view);
        WebViewClient client = shadow.getWebViewClient();
        // A non-HTTP address, such as a local asset, gets onPageStarted once and no fetch.
        if (!url.startsWith("http")) client.onPageStarted(view, url, null);
        // At most 10 hops: each reports onPageStarted, requests the address without following
        // redirects, and moves to the resolved Location of a 3xx answer; any other answer ends the
        // chain.
        for (int hop = 0; hop < 10 && url.startsWith("http"); hop++) {
            client.onPageStarted(view, url, null);
            String next;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (code / 100 != 3 || location == null) break;
                // A relative Location is resolved against the current address: /b sent for a page
                // at /a on host h becomes /b on the same host.
                next = URI.create(url).resolve(location).toString();
            } catch (IOException e) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
                break;
            }
            // When the client takes over the next address, the load ends on the current one.
            if (client.shouldOverrideUrlLoading(view, next)) break;
            url = next;
        }
        client.onPageFinished(view, url);
        // the SDK's own page (assets/AdDetails.html) defines redirect(url), which opens url; its
        // client runs it once the page is up
        String script = shadow.getLastLoadedUrl();
        // Read after onPageFinished, since the client loads the script from there; the prefix
        // javascript:redirect( is 20 characters, so the substring drops it and the closing
        // parenthesis, leaving a JSON string.
        if (url.startsWith("file:///android_asset/") && script.startsWith("javascript:redirect(")) {
            try {
                String target = (String) new JSONTokener(script.substring(20, script.length() - 1)).nextValue();
                // Unless the client takes the target over, it is loaded with a fresh call, whose
                // end address is returned.
                if (!client.shouldOverrideUrlLoading(view, target)) return load(view, target);
            } catch (JSONException e) {
                System.out.println("page script " + script + ": " + e);
            }
        }
        return url;
    }
}
