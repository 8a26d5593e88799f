/*
 * Robolectric tests for InterstitialCKAD, the house interstitial served by the CkAdService routes
 * on StubServer. One test drives it through AAASDK from preload to show, click, close, the next
 * preload and the event upload. The other calls it directly to see how a refusal, a server error,
 * an empty answer and a failed page reach its listener. field() reads and writes private fields by
 * reflection, and setUp uses it to set every singleton to null. awaitPage and awaitAnswer poll
 * with real sleeps while idling the main looper, because the ad requests are answered off the main
 * thread.
 */
package com.ck.sdk.aa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ck.sdk.AAASDK;
import com.ck.sdk.aa.database.event.CkEventDaoDbImpl;
import com.ck.sdk.aa.database.event.DBHelper;
import com.ck.sdk.aa.floatview.plugin.BAAImpl;
import com.ck.sdk.aa.floatview.plugin.IAAImpl;
import com.ck.sdk.aa.floatview.plugin.VAAImpl;
import com.ck.sdk.aa.interfaces.InsAdCKSDKListener;
import com.obvarix.activity.GameActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stubserver.CkAdService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialCKADTest {
    /**
     * The base URL under which the server's html resources, r101.html and r102.html, are found.
     */
    private static final String RES = "http://biz1.adserver.example/ck/res/";

    /**
     * Returns the field's value after an optional write. A non-null set is always written, while
     * null is written only when owner is null, so field(c, obj, name, null) just reads an instance
     * field without clearing it.
     */
    static Object field(Class<?> c, Object owner, String name, Object set) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (set != null || owner == null) f.set(owner, set);
        return f.get(owner);
    }

    @Before
    public void setUp() throws Exception {
        // InterstitialCKAD and CKADPlatFromSDK are reset as well, so the house ad's own state
        // starts fresh in each test.
        for (Class<?> c : new Class<?>[]{AAASDK.class, IAAImpl.class, BAAImpl.class, VAAImpl.class, DBHelper.class,
                InterstitialCKAD.class, CKADPlatFromSDK.class}) field(c, null, "instance", null);
        field(CkEventDaoDbImpl.class, null, "sInstance", null);
        StubServer.start();
        // Installs the CkAdService routes; the refusal test calls this again to drop its own error
        // handlers.
        CkAdService.register(StubServer.get());
    }

    /** the WebView of the ad being preloaded, once the get-ad answer has arrived */
    private static WebView awaitPage(String url) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Reads the singleton's private baseWebView each round and accepts it only once it has
            // loaded the expected URL.
            WebView page = (WebView) field(InterstitialCKAD.class, InterstitialCKAD.getInstance(), "baseWebView", null);
            if (page != null && url.equals(shadowOf(page).getLastLoadedUrl())) return page;
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        // Gives up after about 3 s of real waiting, 100 rounds of 30 ms.
        throw new AssertionError("no page " + url);
    }

    private static void awaitAnswer(List<String> calls, int size) throws Exception {
        // Unlike awaitPage this fails nothing on timeout; the final assertion on calls reports any
        // shortfall.
        for (int i = 0; i < 100 && calls.size() < size; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    private static ViewGroup root(Dialog dialog) {
        return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void houseInterstitialIsShownAndItsLinkOpensOrItCloses() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Random is seeded, so the draws come out the same on every run.
        field(IAAImpl.class, null, "random", new Random(4)); // the shipped rates then pick CKHD twice
        // Counts of earlier requests and uploads, so the test reads only the ones it causes
        // itself.
        int asked = StubServer.get().receivedAt("/ck/a/2/0/0").size();
        int uploaded = StubServer.get().receivedAt("/ck/a/e1").size();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        WebView page = awaitPage(RES + "r101.html");
        // The request at index asked is this test's first get-ad request, and its resource.a must
        // be the sign id ckhd-sign-01.
        JSONObject request = new JSONObject(StubServer.get().receivedAt("/ck/a/2/0/0").get(asked).body);
        assertEquals("ckhd-sign-01", request.getJSONObject("resource").getString("a"));
        // Robolectric never finishes loading the page, so onPageFinished is called by hand to
        // complete the preload before the ad is shown.
        shadowOf(page).getWebViewClient().onPageFinished(page, RES + "r101.html");

        AAASDK.getInstance(activity).loadAd(2, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WindowManager.LayoutParams size = dialog.getWindow().getAttributes();
        // The dialog window must be square.
        assertEquals(size.width, size.height);
        ViewGroup root = root(dialog);
        // The preloaded WebView itself must sit in the dialog at index 0, with an image that has a
        // drawable at index 1.
        assertSame(page, root.getChildAt(0));
        assertNotNull(((ImageView) root.getChildAt(1)).getDrawable());
        // a tap on the page is the ad's click: the html resource's link opens in the browser
        root.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://biz1.adserver.example/ck/land/r101", browser.getDataString());
        // The click also dismisses the dialog.
        assertFalse(dialog.isShowing());

        // two seconds after the close the batch's second ad, an image, is preloaded; its icon closes it
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        page = awaitPage(RES + "r102.html");
        shadowOf(page).getWebViewClient().onPageFinished(page, RES + "r102.html");
        AAASDK.getInstance(activity).loadAd(2, 1);
        dialog = ShadowDialog.getLatestDialog();
        root(dialog).getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Both ads came from one get-ad answer, so only one more request was sent.
        assertEquals(asked + 1, StubServer.get().receivedAt("/ck/a/2/0/0").size());

        // the event log, part of it uploaded meanwhile (500 ms after the start) and deleted
        String expected = "[1, 2r101, 3r101, 4r101, 6r101, 2r102, 3r102, 4r102, 5r102]";
        String codes = "";
        // This test's events may be split between upload bodies and the local database, so both
        // are merged, uploads first, and polled until they equal expected.
        for (int i = 0; i < 100 && !codes.equals(expected); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
            List<String> all = new ArrayList<>();
            for (StubServer.Received upload : StubServer.get().receivedAt("/ck/a/e1").subList(uploaded, StubServer.get().receivedAt("/ck/a/e1").size())) {
                codes(new JSONArray(upload.body), all);
            }
            codes(CkEventDaoDbImpl.getInstance(activity).findAllEvents(), all);
            codes = all.toString();
        }
        assertEquals(expected, codes);
    }

    private static void codes(JSONArray events, List<String> into) throws Exception {
        for (int i = 0; i < events.length(); i++) {
            // Only entries that have a c count. Each becomes c followed by its a value, or c alone
            // when a is missing; for example, c 2 with a r101 gives "2r101", and the first entry
            // gives just "1".
            if (events.getJSONObject(i).has("c")) into.add(events.getJSONObject(i).getString("c") + events.getJSONObject(i).optString("a"));
        }
    }

    @Test
    public void aRefusalANetworkErrorAndAFailedPageReachTheListener() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get(); // not created: no ad plugins
        final List<String> calls = new ArrayList<>();
        // The singleton is driven directly, and its listener is set after initSDK.
        InterstitialCKAD ad = InterstitialCKAD.getInstance();
        ad.initSDK(activity, "no-such-sign");
        ad.setmAdCKSDKListener(new InsAdCKSDKListener() {
            @Override public void onShowAd() { calls.add("show"); }
            @Override public void onLoadSuccess() { calls.add("loaded"); }
            @Override public void onLoadFail(String errMeg) { calls.add(errMeg); }
            @Override public void onCloseAd() { calls.add("close"); }
            @Override public void onClickAd() { calls.add("click"); }
        });
        // Each load waits for its listener call before the server's answer is changed, so the
        // failures line up one to one with the expected list.
        ad.loadAd();
        awaitAnswer(calls, 1);
        // A 503 on the get-ad route must reach the listener as the network error entry.
        StubServer.get().handle("/ck/a/2/0/0", ex -> StubServer.send(ex, 503, "text/plain", new byte[0]));
        ad.loadAd();
        awaitAnswer(calls, 2);
        // A 200 answer with an empty resource list must reach the listener as the data error
        // entry.
        StubServer.get().handle("/ck/a/2/0/0", ex -> StubServer.send(ex, 200, "application/json",
                "{\"result\":{\"a\":2000,\"b\":\"success\"},\"resource\":[]}".getBytes("UTF-8")));
        ad.loadAd();
        awaitAnswer(calls, 3);
        // Restores the normal routes and a valid sign, so the next load gets a real page.
        CkAdService.register(StubServer.get());
        ad.initSDK(activity, "ckhd-sign-01");
        ad.loadAd();
        WebView page = awaitPage(RES + "r101.html");
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, RES + "r101.html", null);
        // A connection error between the page's start and finish makes the finish report the
        // page-failure message instead of success.
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "refused", RES + "r101.html");
        client.onPageFinished(page, RES + "r101.html");
        // Showing after the failed page must produce neither a dialog nor a show callback.
        ad.showAd();
        assertEquals("[no ad for signId no-such-sign, network err, data err, 网页加载失败]", calls.toString());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
