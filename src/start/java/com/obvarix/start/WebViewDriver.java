package com.obvarix.start;

import android.webkit.WebView;
import android.webkit.WebViewClient;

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
 * a WebView does.
 */
@Implements(WebView.class)
public class WebViewDriver extends ShadowWebView {
    public static WebView last;
    /** the WebView whose page {@link #load} played last */
    public static WebView played;

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        last = real;
    }

    /** Loads the page last given to the view; returns the URL the load ended on. */
    public static String load(WebView view) {
        played = view;
        ShadowWebView shadow = Shadow.extract(view);
        WebViewClient client = shadow.getWebViewClient();
        String url = shadow.getLastLoadedUrl();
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
                next = URI.create(url).resolve(location).toString();
            } catch (IOException e) {
                client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
                break;
            }
            if (client.shouldOverrideUrlLoading(view, next)) break;
            url = next;
        }
        client.onPageFinished(view, url);
        return url;
    }
}
