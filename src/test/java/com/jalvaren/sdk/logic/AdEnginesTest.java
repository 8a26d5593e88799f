/*
 * Robolectric tests of image and video ad requests through the SDK's engines against the stub
 * server, plus helpers that other test classes import. Result is a callback that records what it
 * heard, reset nulls the SDK singletons, and until polls a condition while idling the main looper.
 * Each test builds a request with ImageRequest or VideoRequest.buildInstance and hands it to an
 * engine. It then waits on result.done and checks the parsed model and the query the stub server
 * logged.
 */
package com.jalvaren.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.image.ImageAds;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdEnginesTest {

    /** What a callback heard. */
    public static class Result implements IAdResponseCallback {
        /**
         * Only onSuccess sets response and only onFailure sets error, so error stays 0 on success
         * and response stays null on failure; both set done, which until waits on.
         */
        public Response response;
        public int error;
        public boolean done;

        @Override
        public void onSuccess(Request request, Response response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onFailure(Request request, int error, String message) {
            this.error = error;
            done = true;
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        reset();
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Drops the SDK's singletons, which keep the context of an earlier test. */
    public static void reset() throws Exception {
        // Each name is a class under com.jalvaren.sdk with a static "instance" field; a class
        // lacking that field throws and fails setUp.
        for (String name : new String[]{"logic.HttpRequestHelper", "logic.ImageAdSingleton", "logic.VideoAdManager",
                "logic.VideoAdCache", "logic.OfferCache", "logic.download.DownloadManager", "AppcoachSDK"}) {
            Field f = Class.forName("com.jalvaren.sdk." + name).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of check, idle and 20 ms sleep, about 10 s of sleeping; the final
        // assert fails with "timed out" if the condition is still false.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void imageRequestReturnsTheParsedAdsAndReportsImpressions() throws Exception {
        final Result result = new Result();
        // This request's log entry is at index before, since earlier entries belong to other
        // tests.
        int before = StubServer.get().receivedAt("/sdk/ad/image").size();
        // The query below shows how the arguments map: slot 2, count 3, scenes 1.
        Request sent = ImageAdSingleton.getInstance(context).requestImage(
                ImageRequest.buildInstance("tok", "site1", 2, 3, 1, result));
        until(() -> result.done);

        ImageAds ads = (ImageAds) result.response.model;
        assertEquals(3, ads.getImageAdList().size());
        ImageAd ad = ads.getImageAdList().get(0);
        assertEquals("t2-0", ad.tid);
        assertEquals(2, ad.slotid);
        assertTrue(ad.clickUrl.contains("?"));
        assertTrue(ads.originalData.startsWith("{\"ads\""));
        assertEquals(2, sent.slotId);

        List<StubServer.Received> got = StubServer.get().receivedAt("/sdk/ad/image");
        String query = got.get(before).query;
        assertEquals("ads.adsdk.example", got.get(before).host);
        assertTrue(query, query.startsWith("siteid=site1&slotid=2&count=3&scenes=1&expires="));
        // Everything before "&sign=" is signed with "tok"; skipping the '&' leaves "sign=...",
        // which signParam's output must equal as a whole.
        String signed = query.substring(0, query.lastIndexOf("&sign="));
        assertEquals(QueryParams.signParam(signed, "tok"), query.substring(signed.length() + 1));

        int tracked = StubServer.get().receivedAt("/jv/track").size();
        // Reporting the impression sends one request to "/jv/track" with query
        // "e=impression&ad=2-0".
        ImageAdSingleton.getInstance(context).reportImpressionEvent(ad.trackingUrl);
        until(() -> StubServer.get().receivedAt("/jv/track").size() == tracked + 1);
        assertEquals("e=impression&ad=2-0", StubServer.get().receivedAt("/jv/track").get(tracked).query);
    }

    @Test
    public void aModelNetworkNameAndOperatorWithSpacesOrAmpersandsReachTheServerWhole() throws Exception {
        // Model, operator and SSID contain spaces or '&', which would break the query if sent raw.
        ShadowBuild.setModel("Pixel 7 Pro");
        ((ShadowTelephonyManager) Shadow.extract(context.getSystemService(Context.TELEPHONY_SERVICE))).setNetworkOperatorName("AT&T");
        ((ShadowConnectivityManager) Shadow.extract(context.getSystemService(Context.CONNECTIVITY_SERVICE))).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        ((ShadowWifiInfo) Shadow.extract(wifi)).setSSID("Home & Garden");
        ((ShadowWifiManager) Shadow.extract(context.getSystemService(Context.WIFI_SERVICE))).setConnectionInfo(wifi);

        final Result result = new Result();
        int before = StubServer.get().receivedAt("/sdk/ad/image").size();
        ImageAdSingleton.getInstance(context).requestImage(ImageRequest.buildInstance("tok", "site1", 2, 1, 1, result));
        until(() -> result.done);
        assertNotNull(result.response);
        Map<String, String> got = new HashMap<String, String>();
        // Splits on '&' before decoding, so "AT&T" and "Home & Garden" come back whole only if the
        // SDK percent-encoded them.
        for (String pair : StubServer.get().receivedAt("/sdk/ad/image").get(before).query.split("&")) {
            got.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        assertEquals("Pixel 7 Pro", got.get("device.model"));
        assertEquals("Home & Garden", got.get("device.wifi.ssid"));
        assertEquals("AT&T", got.get("device.mobile_network.operator"));
    }

    @Test
    public void videoRequestReturnsTheAdsOfTheVast() throws Exception {
        final Result result = new Result();
        VideoAdManager.getInstance(context).requestVideo(VideoRequest.buildInstance("tok", "site1", 1, 2, result));
        until(() -> result.done);

        VideoAds ads = (VideoAds) result.response.model;
        // The VAST answer holds two ads; the second has id "v1-1" and media 1.mp4.
        assertEquals(2, ads.getVideoAd().size());
        VideoAd ad = ads.getVideoAd().get(1);
        assertEquals("v1-1", ad.getAdId());
        assertEquals("http://ads.adsdk.example/jv/media/1.mp4", ad.getVideoUrl());
        assertEquals(5000, ad.getSkipOffset());
        assertEquals(5, ad.getLineTracking().size());
        assertEquals("start", ad.getLineIcon().get(0).getOffset());
        assertEquals(4.1f, ad.getAppScore(), 0.001f);
        assertTrue(ads.originalData.startsWith("<VAST"));
        // not downloaded: it plays from the network
        assertEquals(ad.getVideoUrl(), ad.getPlayAddress());
    }

    @Test
    public void errorAnswerAndNoNetworkReachOnFailure() throws Exception {
        final Result refused = new Result();
        // Slot 0 is answered with status 400, and that status reaches onFailure as the error.
        ImageAdSingleton.getInstance(context).requestImage(ImageRequest.buildInstance("tok", "site1", 0, 1, 1, refused));
        until(() -> refused.done);
        assertEquals(400, refused.error);

        ShadowConnectivityManager cm = Shadow.extract(context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // With no active network the video request fails with -1 before returning, since no wait
        // precedes the assertion, and nothing reaches the server.
        cm.setActiveNetworkInfo(null);
        int sent = StubServer.get().receivedAt("/sdk/ad/video").size();
        Result offline = new Result();
        VideoAdManager.getInstance(context).requestVideo(VideoRequest.buildInstance("tok", "site1", 1, 1, offline));
        assertEquals(-1, offline.error);
        assertEquals(sent, StubServer.get().receivedAt("/sdk/ad/video").size());
    }
}
