/*
 * Robolectric tests of opening an offer-wall click. The click URL loads in a WebView shadowed by
 * WebViewDriver, the final page opens in a browser intent, and the redirect chain is appended to
 * "offer.c" in the offer dir. Once more than a day has passed since "uploadlasttime" in the
 * "offerupload" preferences, the log is PUT to the stub server and removed. setUp resets the
 * singletons, starts the stub server and creates an activity whose content view hosts the WebView.
 */
package com.jalvaren.sdk.utils;

import static com.jalvaren.sdk.logic.AdEnginesTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.jalvaren.sdk.logic.AdEnginesTest;
import com.obvarix.start.WebViewDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewDriver.class)
public class OfferwallHelperTest {
    private static final String CLICK = "http://ads.adsdk.example/jv/click?ad=2-0&pkg=com.example.stargarden";
    private Activity activity;
    private ViewGroup root;

    @Before
    public void setUp() throws Exception {
        AdEnginesTest.reset();
        StubServer.start();
        activity = Robolectric.setupActivity(Activity.class);
        root = activity.findViewById(android.R.id.content);
    }

    /**
     * Idling lets the WebView be created; the result is what WebViewDriver.load gives for the last
     * WebView, which the tests compare with the final page URL.
     */
    private String click(String url, String tid) {
        OfferwallHelper.openOfferwall(activity, root, url, tid);
        ShadowLooper.idleMainLooper();
        return WebViewDriver.load(WebViewDriver.last);
    }

    @Test
    public void clickRedirectsAreLoggedInOfferCAndPutOnceADayHasPassed() throws Exception {
        assertEquals("http://ads.adsdk.example/jv/page?id=com.example.stargarden", click(CLICK, "t2-0"));
        Intent browser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://ads.adsdk.example/jv/page?id=com.example.stargarden", browser.getDataString());

        File log = new File(StorageConfig.StoragePaths.getOfferDir(), "offer.c");
        JSONArray redirects = new JSONObject(FileUtils.readFileToString(log.getPath())).getJSONArray("redirect");
        // One entry for tid "t2-0", whose two URLs begin with the click itself.
        assertEquals(1, redirects.length());
        assertEquals("t2-0", redirects.getJSONObject(0).getString("tid"));
        JSONArray urls = redirects.getJSONObject(0).getJSONArray("urls");
        assertEquals(CLICK, urls.getJSONObject(0).getString("url"));
        assertEquals(2, urls.length());
        int puts = StubServer.get().receivedAt("/sdk/ad/redirect").size();

        // a day later the next click sends the whole log
        activity.getSharedPreferences("offerupload", Context.MODE_PRIVATE).edit()
                .putLong("uploadlasttime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        click(CLICK.replace("2-0", "2-1"), "t2-1");
        until(() -> StubServer.get().receivedAt("/sdk/ad/redirect").size() == puts + 1);
        StubServer.Received put = StubServer.get().receivedAt("/sdk/ad/redirect").get(puts);
        assertEquals("PUT", put.method);
        assertEquals("collect.adsdk.example", put.host);
        JSONArray sent = new JSONObject(put.body).getJSONArray("redirect");
        // The PUT holds both entries, the new click last.
        assertEquals(2, sent.length());
        assertEquals("t2-1", sent.getJSONObject(1).getString("tid"));
        final android.content.SharedPreferences prefs = activity.getSharedPreferences("offerupload", Context.MODE_PRIVATE);
        // After the PUT, "uploadlasttime" is reset to within the last hour.
        until(() -> System.currentTimeMillis() - prefs.getLong("uploadlasttime", 0) < 3600 * 1000L);
    }

    @Test
    public void aPutLogIsRemovedSoTheNextPutSendsOnlyNewRedirects() throws Exception {
        final android.content.SharedPreferences prefs = activity.getSharedPreferences("offerupload", Context.MODE_PRIVATE);
        prefs.edit().putLong("uploadlasttime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        final int puts = StubServer.get().receivedAt("/sdk/ad/redirect").size();
        click(CLICK, "t2-0");
        final File log = new File(StorageConfig.StoragePaths.getOfferDir(), "offer.c");
        // The log file is removed after a PUT.
        until(() -> !log.exists());

        prefs.edit().putLong("uploadlasttime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        click(CLICK.replace("2-0", "2-1"), "t2-1");
        // Two PUTs in all; the second carries only the "t2-1" entry, added after the removal.
        until(() -> StubServer.get().receivedAt("/sdk/ad/redirect").size() == puts + 2);
        JSONArray sent = new JSONObject(StubServer.get().receivedAt("/sdk/ad/redirect").get(puts + 1).body).getJSONArray("redirect");
        assertEquals(1, sent.length());
        assertEquals("t2-1", sent.getJSONObject(0).getString("tid"));
    }

    @Test
    public void withoutNetworkNothingIsLoaded() throws Exception {
        org.robolectric.shadows.ShadowConnectivityManager cm = org.robolectric.shadow.api.Shadow.extract(
                activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(null);
        // Cleared so that a WebView from an earlier test cannot count.
        WebViewDriver.last = null;
        OfferwallHelper.openOfferwall(activity, root, CLICK, "t");
        ShadowLooper.idleMainLooper();
        // Without network no WebView is created and a toast reports it instead.
        assertEquals(null, WebViewDriver.last);
        assertEquals("The network disable, please check.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
