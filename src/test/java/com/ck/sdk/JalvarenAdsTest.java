/*
 * Robolectric tests that start GameActivity against StubServer and follow the Jalvaren banner,
 * interstitial and video from end to end. They check which requests reach the server, which views
 * and dialogs appear, which URL a click loads, which Appcoach events are logged, and what reward
 * is paid. setUp clears singleton and static state by reflection so each test starts the ad
 * plugins afresh, and it pins the plugins' random draws to zero. Each test calls start() and then
 * polls with until(), which sleeps in real time so the background network loads can finish while
 * the paused main looper is idled.
 */
package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ck.sdk.aa.database.event.CkEventDaoDbImpl;
import com.ck.sdk.aa.database.event.DBHelper;
import com.ck.sdk.aa.floatview.plugin.BAAImpl;
import com.ck.sdk.aa.floatview.plugin.IAAImpl;
import com.ck.sdk.aa.floatview.plugin.VAAImpl;
import com.ck.sdk.plugin.CKPay;
import com.jalvaren.sdk.logic.AdEnginesTest;
import com.jalvaren.sdk.logic.VideoAdCache;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.view.AutoFlingView;
import com.jalvaren.sdk.view.ImageAdBannerView;
import com.jalvaren.sdk.view.ImageFullScreenActivity;
import com.jalvaren.sdk.view.PageIndicatorView;
import com.obvarix.activity.GameActivity;
import com.obvarix.start.StartRun;
import com.obvarix.start.WebViewDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.JalvarenService;
import stubserver.StubServer;

/** The Appcoach (Jalvaren) banner, interstitial and video, as AAASDK shows them with the stand-in up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewDriver.class)
public class JalvarenAdsTest {
    /**
     * Collects each reward amount that CKPay reports; the video test expects exactly one, 10.
     */
    private final List<Integer> rewards = new ArrayList<>();
    private GameActivity activity;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Static singletons and caches are cleared before every test, so no state from an earlier
        // test carries over into this one.
        AAASDKTest.reset(AAASDK.class, IAAImpl.class, BAAImpl.class, VAAImpl.class, CKPay.class, DBHelper.class, ImageLoader.class);
        AdEnginesTest.reset();
        // The event DAO keeps its singleton in a static field named sInstance, so it is set to
        // null separately by reflection, alongside the DBHelper reset above.
        Field f = CkEventDaoDbImpl.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
        // clicked() and the banner test treat a non-null WebViewDriver.last as an opened click, so
        // it must start each test as null.
        WebViewDriver.last = null;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start();
        // received() searches every request the server has seen, so requests left over from
        // earlier tests are dropped first.
        server.received.clear();
        CKPay.getInstance().setRewardListener(rewards::add);
        // the shipped config's draws by rate land on its first platform, Appcoach
        for (Class<?> plugin : new Class<?>[]{IAAImpl.class, VAAImpl.class}) {
            f = plugin.getDeclaredField("random");
            f.setAccessible(true);
            // The field is static, so it is set on null; this Random returns 0 for any bound,
            // which makes every draw by rate come out the same way.
            f.set(null, new Random() {
                @Override
                public int nextInt(int bound) {
                    return 0;
                }
            });
        }
    }

    /** the game starts, and the ad plugin with it */
    private void start() {
        // setup() drives create, start and resume, so the game's own startup starts the ad
        // plugins; idling then runs what that startup posted.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    /** lets the main looper run, with real time for the background loads, until the condition holds */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // Allows up to 200 rounds of 50 ms sleep plus 100 ms of looper time each, which is about
        // 10 s of real time and 20 s of simulated time before it gives up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // The condition is checked again after the loop, so a timeout fails with the given
        // description instead of passing quietly.
        assertTrue(what, condition.getAsBoolean());
    }

    private boolean received(String pathAndQuery) {
        // Matches by substring against path + "?" + query for every request that receivedAt("/")
        // returns. For example, path /jv/track with query e=impression&ad=12-0 matches both the
        // full string and the bare "ad=12-0".
        return server.receivedAt("/").stream().anyMatch(r -> (r.path + "?" + r.query).contains(pathAndQuery));
    }

    /** a finger's tap in the middle of the view, through its window */
    private static void tap(View view) {
        StartRun.touch(view);
        ShadowLooper.idleMainLooper();
    }

    private static String clicked() {
        // This is the last URL loaded by the WebView that WebViewDriver last recorded.
        return ((ShadowWebView) Shadow.extract(WebViewDriver.last)).getLastLoadedUrl();
    }

    /** the first view of the type in the windows */
    private <T extends View> T find(Class<T> type) {
        // Searches breadth first from every root view that the shadow window manager holds, so
        // views in dialogs and floating windows are found, not only those in the activity's
        // content.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(WindowManager.class));
        java.util.Deque<View> views = new java.util.ArrayDeque<>(wm.getViews());
        while (!views.isEmpty()) {
            View v = views.poll();
            if (type.isInstance(v)) return type.cast(v);
            // Children are queued behind all views already waiting, so the shallowest match is the
            // one returned.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
        }
        // Returns null when no window holds a view of the type; the callers poll on this.
        return null;
    }

    @Test
    public void bannerFloatPagesTheSlotsImagesAndATapOpensTheClickWithTheTouch() throws Exception {
        start();
        // the game asks for the banner again while it is not loaded yet
        until("banner in the float", () -> {
            // The retry is part of the polled condition, so each round asks for the banner again
            // until its view exists, and then stops asking.
            if (find(ImageAdBannerView.class) == null) AAASDK.getInstance(activity).loadAd(1, 8);
            // The banner is ready once the paging view holds 5 children.
            return find(AutoFlingView.class) != null && find(AutoFlingView.class).getChildCount() == 5;
        });
        ImageAdBannerView banner = find(ImageAdBannerView.class);
        assertTrue(banner.isShown());
        assertTrue(banner.getChildAt(1) instanceof PageIndicatorView);
        until("first page's impression", () -> received("/jv/track?e=impression&ad=12-0"));
        // Only the first page has been shown so far, so no impression for ad 12-1 may have been
        // sent yet.
        assertFalse(received("ad=12-1"));
        tap(banner);
        until("click opened", () -> WebViewDriver.last != null);
        // The click URL must carry the ad id, a package name made of lowercase letters and dots,
        // and the whole-number down and up coordinates of the tap.
        assertTrue(clicked(), clicked().matches(".*/jv/click\\?ad=12-0&pkg=[a-z.]+&down\\.x=\\d+&down\\.y=\\d+&up\\.x=\\d+&up\\.y=\\d+"));
    }

    @Test
    public void interstitialShowsFromTheCacheClosesAndLoadsAgainAndATapOpensTheClick() throws Exception {
        start();
        // Waits until the image has been requested and ImageLoader reports it cached, so the
        // interstitial can be shown from the cache.
        until("fresh ad and its image cached", () -> received("/jv/img/0.png")
                && ImageLoader.getInstance(activity).isCached("http://ads.adsdk.example/jv/img/0.png", null));
        // The ad is requested twice, one simulated second apart, and the dialog checked is the
        // latest one after the second request.
        AAASDK.getInstance(activity).loadAd(2, 1);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AAASDK.getInstance(activity).loadAd(2, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageFullScreenActivity);
        until("image on show", () -> dialog.isShowing() && received("/jv/track?e=impression&ad=13-0"));
        ViewGroup layout = (ViewGroup) dialog.findViewById(android.R.id.content);
        layout = (ViewGroup) layout.getChildAt(0);
        // The expected width is 280 dp converted to pixels and rounded by adding 0.5 and
        // truncating. At density 1.0 that gives 280; at density 1.5 it gives 420.5, which
        // truncates to 420.
        int width = (int) (280 * activity.getResources().getDisplayMetrics().density + 0.5f);
        assertEquals(width, dialog.getWindow().getAttributes().width);
        // performClick sends no touch, so every coordinate in the click URL is -1.
        layout.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(clicked(), clicked().matches(".*/jv/click\\?ad=13-0&pkg=.*&down\\.x=-1&down\\.y=-1&up\\.x=-1&up\\.y=-1"));
        // Snapshot of the events up to the click. Its length minus one is the index of its closing
        // bracket, so the check below cuts the later events() string down to what was logged after
        // it. For example, "[106, 105]" followed later by "[106, 105, 101]" leaves ", 101]".
        String shown = events();
        // Child 2 of the layout is the close control, and the dialog must be gone at once after it
        // is clicked.
        layout.getChildAt(2).performClick();
        assertFalse(dialog.isShowing());
        // Three simulated seconds give the plugin time to log its preload after the close.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // the click (105) after the show (106), and the plugin's preload (101) after the close
        assertTrue(shown, shown.indexOf("105") > shown.indexOf("106, ") && events().substring(shown.length() - 1).contains("101"));
    }

    private String events() throws Exception {
        // Keeps only events whose platform is Appcoach, reduced to their event_type strings in the
        // order they were logged.
        org.json.JSONArray all = CkEventDaoDbImpl.getInstance(activity).findAllEvents();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if ("Appcoach".equals(all.getJSONObject(i).optString("platform"))) found.add(all.getJSONObject(i).optString("event_type"));
        }
        // List.toString gives "[a, b]", which the assertions search by substring.
        return found.toString();
    }

    @Test
    public void videoPlaysTheCachedAdFullScreenTracksItAndPaysTheRewardOnClose() throws Exception {
        start();
        // Asking for a video before any is cached must show a toast.
        AAASDK.getInstance(activity).loadAd(3, 4);
        assertNotNull(org.robolectric.shadows.ShadowToast.getLatestToast());
        // Waits in real time for the download, then gives 9 simulated seconds for pending work to
        // run.
        until("video cached", () -> VideoAdCache.getInstance(activity).canPlay(14));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        // From here on every media source is a 15000 ms clip that becomes ready 100 ms after
        // prepare, so the 16 one-second steps below run past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 100));
        AAASDK.getInstance(activity).loadAd(3, 4);
        // The show starts the player through the application, so the test takes that intent and
        // builds the activity itself.
        android.content.Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(JalvarenVideoPlayerActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<JalvarenVideoPlayerActivity> player = Robolectric.buildActivity(JalvarenVideoPlayerActivity.class, started).setup();
        SurfaceView surface = (SurfaceView) player.get().findViewById(30);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // No real surface is ever created, so surfaceCreated is called by hand; the callbacks are
        // copied first in case one of them changes the list.
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
        View close = ((ViewGroup) player.get().findViewById(40).getParent()).getChildAt(1);
        // The close control is hidden at the start of playback and must be visible once the whole
        // clip has run.
        assertEquals(View.INVISIBLE, close.getVisibility());
        for (int s = 0; s < 16; s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        for (String e : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            // Each tracking event is waited for in turn, from impression through complete.
            until(e, () -> received("/jv/track?ad=v14-0&e=" + e));
        }
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(player.get().isFinishing());
        // Tearing the player down runs its closing callbacks, after which exactly one reward of 10
        // must have been paid.
        player.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("[10]", rewards.toString());
    }

    @Test
    public void videoWithNothingCachedReportsTheLoadFailureAndPlaysNothing() throws Exception {
        // the ad server answers no video
        server.handle("/sdk/ad/video", ex -> StubServer.send(ex, 500, "text/plain", new byte[0]));
        // The 500 handler replaces the video route for this test only, and the finally block
        // registers the Jalvaren routes again so later tests get ads.
        try {
            start();
            until("video asked for", () -> received("/sdk/ad/video"));
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            // The test requires event 103 among the Appcoach events after the failed video
            // request.
            assertTrue(events(), events().contains("103"));
            AAASDK.getInstance(activity).loadAd(3, 4);
            android.content.Intent started = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Either no activity was started, or the one started is not a Jalvaren one.
            assertTrue(started == null || !started.getComponent().getClassName().contains("Jalvaren"));
        } finally {
            JalvarenService.register(server);
        }
    }
}
