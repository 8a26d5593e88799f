/*
 * Drives the SDK's splash, offer walls, details page, video views, image card, banner, full-screen
 * dialog and rating view inside a Robolectric activity, while a StubServer answers their requests
 * and records each one. Before each test, setUp clears the SDK singletons and the last recorded
 * WebView, then starts the server and builds a host activity with an empty FrameLayout as its
 * content. Tests watch listener calls through recorder proxies that append to the shared events
 * list. They watch requests through received and pending activity starts through nextStarted. The
 * until helper interleaves real sleeps, which let background loads finish, with main-looper
 * idling, which moves the fake clock that drives countdowns and playback.
 */
package com.jalvaren.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.HttpRequestHelper;
import com.jalvaren.sdk.logic.ImageAdSingleton;
import com.jalvaren.sdk.logic.OfferCache;
import com.jalvaren.sdk.logic.VideoAdCache;
import com.jalvaren.sdk.logic.VideoAdManager;
import com.jalvaren.sdk.logic.download.DownloadManager;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.mopub.VideoEventListener;
import com.jalvaren.sdk.utils.FileUtils;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.StorageConfig;
import com.jalvaren.sdk.view.abs.AbsOfferWallActivity;
import com.jalvaren.sdk.view.abs.AbsVideoAdView;
import com.jalvaren.sdk.view.ads.OnMSplashADListener;
import com.obvarix.start.StartRun;
import com.obvarix.start.WebViewDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.JalvarenService;
import stubserver.StubServer;

/** The SDK's screens and views as a host app uses them, with the stand-in server up. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewDriver.class)
public class JalvarenScreensTest {
    /**
     * Listener calls in call order, written by recorder proxies; tests compare its toString, so a
     * single extra or reordered callback fails the test.
     */
    private final List<String> events = new ArrayList<>();
    private Activity host;
    private FrameLayout container;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Each of these classes keeps its singleton in a static field named "instance"; nulling it
        // by reflection makes the next getInstance build a fresh object, so no cache or state
        // carries over from an earlier test.
        for (Class<?> c : new Class<?>[]{ImageLoader.class, ImageAdSingleton.class, VideoAdManager.class, VideoAdCache.class,
                HttpRequestHelper.class, OfferCache.class, DownloadManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Cleared so that lastPage and WebViewDriver.load only ever see a WebView created by the
        // current test.
        WebViewDriver.last = null;
        // A mounted external storage state lets the SDK's storage paths, such as the offer
        // directory read later, resolve and be written.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 15000 ms duration and a 100 ms preparation delay, which is
        // why the playback tests idle the looper for 16 one-second steps to pass the end of a
        // video.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 100));
        server = StubServer.start();
        // Emptied so that received and receivedAt count only this test's requests.
        server.received.clear();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(host);
        host.setContentView(container);
    }

    /** A listener of the type that records each event by name, with its arguments other than views. */
    private <T> T recorder(Class<T> type) {
        // A dynamic proxy implements every method of the interface with one handler, so a single
        // recorder serves splash, video and image listeners alike.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            // Object methods are answered locally (hashCode 0, equals false, toString "recorder"),
            // so hash-based registration or logging of the listener never adds an event.
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : m.getName().equals("equals") ? false : "recorder";
            StringBuilder event = new StringBuilder(m.getName());
            // Views and nulls are dropped so the text stays predictable: onNoAD(-1) becomes
            // "onNoAD -1" and onAdCompleted(true) becomes "onAdCompleted true".
            for (int i = 0; args != null && i < args.length; i++) if (!(args[i] instanceof View) && args[i] != null) event.append(' ').append(args[i]);
            events.add(event.toString());
            // Returning null suits void listener methods.
            return null;
        }));
    }

    /** Lets the main looper run, with real time for the background loads, until the condition holds. */
    private static void until(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 30 ms real sleep plus 100 ms of looper time, so about 6 s of wall
        // clock and 20 s of fake time. Every wait therefore also advances timers such as the
        // splash countdown.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Checked once more after the loop so that a timeout fails with the given description.
        assertTrue(what, condition.getAsBoolean());
    }

    private boolean received(String pathAndQuery) {
        // Locked because the server's handler threads append to the list while this stream reads
        // it.
        synchronized (server.received) {
            // A substring match on "path?query" lets a test give a path plus the start of its
            // query, such as "/jv/click?ad=11-0".
            return server.received.stream().anyMatch(r -> (r.path + "?" + r.query).contains(pathAndQuery));
        }
    }

    private static void tap(View view) {
        StartRun.touch(view);
        // Idling afterwards runs whatever the touch handling posted to the main looper.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static String lastPage() {
        // Robolectric's ShadowWebView remembers the last URL handed to loadUrl on the most
        // recently recorded WebView.
        return ((ShadowWebView) Shadow.extract(WebViewDriver.last)).getLastLoadedUrl();
    }

    private void network(boolean up, NetworkInfo info) {
        ShadowConnectivityManager cm = Shadow.extract(host.getSystemService(ConnectivityManager.class));
        // A null active network is how the ConnectivityManager shadow reports being offline.
        cm.setActiveNetworkInfo(up ? info : null);
        // The broadcast reaches receivers registered for connectivity changes; the idle then runs
        // their onReceive before the caller continues.
        host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    private Intent nextStarted() {
        // Pops the oldest pending startActivity intent from the application's shadow, so each
        // started activity can be read only once, and null means none was started.
        return Shadows.shadowOf(host.getApplication()).getNextStartedActivity();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Only shown views count, so hidden matches are skipped, but their children are still
        // searched; the search is depth-first and returns the first match.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void splashShowsTheImageCountsDownAndIsDismissedAtTheEnd() throws Exception {
        // Slot 11 with a recording OnMSplashADListener; the constructor alone starts the load, and
        // the ad attaches itself to container.
        new AppcoachSplashAd(host, container, 11, recorder(OnMSplashADListener.class));
        until("presented", () -> events.contains("onADPresent"));
        // The splash lays out its image at child 0, the countdown text at child 1 and the close
        // button at child 2.
        ViewGroup splash = (ViewGroup) container.getChildAt(0);
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
        until("impression", () -> received("/jv/track?e=impression&ad=11-0"));
        // One more second of fake time is enough for the countdown text to read "3S" here.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("3S", ((TextView) splash.getChildAt(1)).getText().toString());
        assertTrue(splash.getChildAt(2).isShown());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        until("dismissed", () -> events.contains("onADDismissed"));
        // The whole list is compared so that no extra callback, such as onNoAD or a second
        // dismissal, slipped in.
        assertEquals("[onADPresent, onADDismissed]", events.toString());
    }

    @Test
    public void aTapOnTheSplashOpensTheDetailsPageWhichFollowsAndLogsTheRedirects() throws Exception {
        new AppcoachSplashAd(host, container, 11, recorder(OnMSplashADListener.class));
        until("presented", () -> events.contains("onADPresent"));
        // Tapping the splash root yields the details intent read next.
        tap(container.getChildAt(0));
        Intent details = nextStarted();
        assertEquals(AdDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The tracking id and the click URL travel as the "tid_key" and "url_path" extras.
        assertEquals("t11-0", details.getStringExtra("tid_key"));
        assertTrue(details.getStringExtra("url_path").contains("/jv/click?ad=11-0&pkg=com.example.stargarden&down.x="));
        // Creating the activity loads url_path into a WebView, which WebViewDriver records as
        // last.
        Robolectric.buildActivity(AdDetailsActivity.class, details).setup();
        // WebViewDriver.load follows the chain of redirects from the click URL and returns the
        // page it ends on.
        assertEquals("http://ads.adsdk.example/jv/page?id=com.example.stargarden", WebViewDriver.load(WebViewDriver.last));
        assertTrue(received("/jv/click?ad=11-0"));
        String log = FileUtils.readFileToString(new File(StorageConfig.StoragePaths.getOfferDir(), "offer.c").getPath());
        // The offer log is JSON, where the slash comes out escaped as "\/", so the page URL is
        // matched in its escaped form.
        assertTrue(log, log.contains("\"tid\":\"t11-0\"") && log.contains("jv\\/page?id=com.example.stargarden"));
        // the close button ends it once, and the countdown's end does not again
        ((ViewGroup) container.getChildAt(0)).getChildAt(2).performClick();
        // Five seconds outlasts the countdown, so a second onADDismissed would show up in the
        // list.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("[onADPresent, onADClicked, onADDismissed]", events.toString());
    }

    @Test
    public void aSplashWithoutNetworkReportsNoAd() throws Exception {
        network(false, null);
        new AppcoachSplashAd(host, container, 11, recorder(OnMSplashADListener.class));
        until("no ad", () -> !events.isEmpty());
        // With no active network the splash reports onNoAD with the code -1 and nothing else.
        assertEquals("[onNoAD -1]", events.toString());
    }

    @Test
    public void theGridWallShowsEightCardsAndATapOpensTheAd() throws Exception {
        // The wall takes its slot from "slotId" and its heading from "title_txt".
        Intent intent = new Intent(host, GridOfferWallActivity.class).putExtra("slotId", 41).putExtra("title_txt", "Apps");
        Activity wall = Robolectric.buildActivity(GridOfferWallActivity.class, intent).setup().get();
        AdapterView<?> grid = find(wall.getWindow().getDecorView(), AdapterView.class);
        // A count of 8 only says the adapter has its data, and a child count above 0 says cells
        // were laid out, which the tap needs.
        until("8 cards", () -> grid.getCount() == 8 && grid.getChildCount() > 0);
        // The wall asks for eight ads of slot 41 in a single request.
        assertTrue(received("/sdk/ad/image?siteid=su8tw&slotid=41&count=8&scenes=1"));
        // Child 1 is the second card, ad 41-1, so the click URL should carry that ad's id.
        tap(grid.getChildAt(1));
        assertTrue(lastPage(), lastPage().startsWith("http://ads.adsdk.example/jv/click?ad=41-1&pkg=com.example.pocketrally&down.x="));
        WebViewDriver.load(WebViewDriver.last);
        // Following the click redirects ends in an ACTION_VIEW intent that leaves the app, not in
        // a page inside the WebView.
        assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
    }

    @Test
    public void theListWallShowsItsEmptyViewOfflineAndLoadsOnceTheNetworkIsBack() throws Exception {
        // The current network info is kept so that it can be restored after going offline.
        NetworkInfo info = host.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network(false, null);
        Intent intent = new Intent(host, ListOfferWallActivity.class).putExtra("slotId", 42);
        Activity wall = Robolectric.buildActivity(ListOfferWallActivity.class, intent).setup().get();
        AdapterView<?> list = find(wall.getWindow().getDecorView(), AdapterView.class);
        // The empty view is the third child of the list's parent.
        View empty = ((ViewGroup) list.getParent()).getChildAt(2);
        assertTrue(empty.isShown());
        network(true, info);
        until("8 rows", () -> list.getCount() == 8 && list.getChildCount() > 0);
        assertFalse(empty.isShown());
        // a filled wall does not load again when the network comes back
        network(true, info);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // The "&" after 42 keeps a slot such as 420 from matching; exactly one image request is
        // allowed.
        assertEquals(1, server.receivedAt("/sdk/ad/image").stream().filter(r -> r.query.contains("slotid=42&")).count());
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(lastPage(), lastPage().startsWith("http://ads.adsdk.example/jv/click?ad=42-0&"));
    }

    // The splash from its cache, the details page after a failed one, the walls' recycled cells and clicks

    /** A first splash of slot 11 runs to its end, which leaves its answer in the splash cache. */
    private void splashOnce() throws Exception {
        // This test expects the first splash to run to its end, so its answer is stored in the
        // splash cache before the cached splash is shown.
        new AppcoachSplashAd(host, container, 11, recorder(OnMSplashADListener.class));
        until("dismissed", () -> events.contains("onADDismissed"));
        // The finished splash and its events are cleared so that the next AppcoachSplashAd is
        // checked on its own.
        container.removeAllViews();
        events.clear();
    }

    private boolean countingDown() {
        // Child 1 of the splash is the countdown text, and it only shows once the splash is
        // displaying.
        return container.getChildCount() > 0 && ((ViewGroup) container.getChildAt(0)).getChildAt(1).isShown();
    }

    @Test
    public void aSplashFromTheCacheIsPresentedOnce() throws Exception {
        splashOnce();
        new AppcoachSplashAd(host, container, 11, recorder(OnMSplashADListener.class));
        until("counting down", this::countingDown);
        // A single onADPresent shows that the cached answer and any fresh load did not each
        // present the splash.
        assertEquals("[onADPresent]", events.toString());
    }

    @Test
    public void aSplashShownFromTheCacheOfflineReportsNoMissingAd() throws Exception {
        splashOnce();
        network(false, null);
        new AppcoachSplashAd(host, container, 11, recorder(OnMSplashADListener.class));
        until("counting down", this::countingDown);
        // Offline, the cached splash still shows, and no onNoAD is added after it.
        assertEquals("[onADPresent]", events.toString());
    }

    @Test
    public void aSplashWithoutDisplayTimeCanBeClosed() throws Exception {
        // With a display time of -1 the splash has no countdown end, so the close button is the
        // only way out.
        new AppcoachSplashAd(host, container, 11, recorder(OnMSplashADListener.class)).setDisplayTime(-1);
        until("presented", () -> events.contains("onADPresent"));
        View close = ((ViewGroup) container.getChildAt(0)).getChildAt(2);
        assertTrue(close.isShown());
        close.performClick();
        // performClick runs synchronously, so the dismissal is already recorded without idling the
        // looper.
        assertEquals("[onADPresent, onADDismissed]", events.toString());
    }

    @Test
    public void aDetailsPageAfterOneThatFailedStaysInTheApp() throws Exception {
        // Port 9 on the local host makes the page load fail.
        Intent failing = new Intent(host, AdDetailsActivity.class).putExtra("url_path", "http://127.0.0.1:9/");
        Robolectric.buildActivity(AdDetailsActivity.class, failing).setup();
        WebViewDriver.load(WebViewDriver.last);
        // A page that fails to load is handed off as a view intent with its own URL as data.
        assertEquals("http://127.0.0.1:9/", nextStarted().getDataString());
        Intent details = new Intent(host, AdDetailsActivity.class).putExtra("url_path", "http://ads.adsdk.example/jv/page?id=com.example.stargarden");
        Robolectric.buildActivity(AdDetailsActivity.class, details).setup();
        WebViewDriver.load(WebViewDriver.last);
        // Since nextStarted already consumed the earlier intent, null means this working page
        // launched nothing outside the app.
        assertNull(nextStarted());
    }

    @Test
    public void anAdViewAttachedAgainCountsAsAttached() {
        // the image card is the view that checks it before retrying a failed image
        ImageAdCardView view = new ImageAdCardView(host);
        // Attach, detach and attach again; isAttached must follow the last event, not the first
        // one.
        container.addView(view);
        container.removeView(view);
        container.addView(view);
        assertTrue(view.isAttached());
    }

    private static ImageView icon(View cell) {
        while (!(cell instanceof ImageView)) cell = ((ViewGroup) cell).getChildAt(0);
        return (ImageView) cell;
    }

    private static Bitmap bitmap(ImageView view) {
        // Null for a missing image or a non-bitmap drawable, such as a placeholder.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** A cell bound to ad 0 while its icon loads again, then recycled for ad 1, ends with ad 1's icon. */
    private void assertARecycledCellShowsItsNewAdsIcon(AdapterView<?> wall) throws Exception {
        // Both icons must be loaded first so that the first ad's icon can be evicted.
        until("icons", () -> bitmap(icon(wall.getChildAt(0))) != null && bitmap(icon(wall.getChildAt(1))) != null);
        ImageLoader loader = ImageLoader.getInstance(host);
        String first = ((ImageAd) wall.getAdapter().getItem(0)).iconUrl;
        // Removing the first icon from the memory cache and deleting every file in the loader's
        // disk directory forces a fresh download for ad 0.
        loader.recycle(first);
        Field dir = ImageLoader.class.getDeclaredField("diskDir");
        dir.setAccessible(true);
        for (File f : ((File) dir.get(loader)).listFiles()) f.delete();
        Adapter adapter = wall.getAdapter();
        // The view made for position 0 is handed back as convertView for position 1, so the same
        // cell starts ad 0's icon load and is then rebound to ad 1.
        View cell = adapter.getView(1, adapter.getView(0, null, wall), wall);
        // Waits until ad 0's late download lands in the cache, then sleeps and idles so that its
        // delivery to views has run.
        until("ad 0's icon loaded again", () -> loader.isCached(first, null));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        ImageView fresh = icon(adapter.getView(1, null, wall));
        ShadowLooper.idleMainLooper();
        assertNotNull(bitmap(fresh));
        // A freshly bound cell for ad 1 gets the cached bitmap, and the recycled cell must hold
        // the same instance, so ad 0's late icon did not overwrite it.
        assertSame(bitmap(fresh), bitmap(icon(cell)));
    }

    /** The offer wall's list (its activity is the list's context) once it has its count of cells, two or more shown. */
    private AdapterView<?> wall(Class<? extends Activity> type, int slot, int count) throws Exception {
        // The extra "slotId" picks the slot, and setup runs the activity through create, start and
        // resume.
        Activity wall = Robolectric.buildActivity(type, new Intent(host, type).putExtra("slotId", slot)).setup().get();
        AdapterView<?> cells = find(wall.getWindow().getDecorView(), AdapterView.class);
        // More than one child is required because the recycling check reads both the first and the
        // second cell.
        until(count + " cells", () -> cells.getCount() == count && cells.getChildCount() > 1);
        return cells;
    }

    @Test
    public void aRecycledGridCardShowsTheIconOfItsNewAd() throws Exception {
        assertARecycledCellShowsItsNewAdsIcon(wall(GridOfferWallActivity.class, 41, 8));
    }

    @Test
    public void aRecycledListRowShowsTheIconOfItsNewAd() throws Exception {
        assertARecycledCellShowsItsNewAdsIcon(wall(ListOfferWallActivity.class, 42, 8));
    }

    @Test
    public void aTapOnAListRowReportsOneClick() throws Exception {
        AdapterView<?> list = wall(ListOfferWallActivity.class, 42, 8);
        // The registration method is private on AbsOfferWallActivity, so it is called by
        // reflection on the list's context, which is the wall activity.
        Method register = AbsOfferWallActivity.class.getDeclaredMethod("registerOnAppcoachAdListener", OnAppcoachAdListener.class);
        register.setAccessible(true);
        register.invoke(list.getContext(), recorder(OnAppcoachAdListener.class));
        // Cleared so that only callbacks caused by the click below are counted.
        events.clear();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The whole list is compared, so two onAdClick calls for one tap would fail.
        assertEquals("[onAdClick]", events.toString());
    }

    @Test
    public void theVideoWallShowsSevenAdsInFourRowsPlaysAndDownloads() throws Exception {
        // Slot 43 yields 7 ads in 4 rows.
        AdapterView<?> rows = wall(VideoOfferWallActivity.class, 43, 4);
        ArrayList<View> buttons = new ArrayList<>();
        // The Download buttons come out in ad order, so index n is ad n's button.
        rows.findViewsWithText(buttons, "Download", View.FIND_VIEWS_WITH_TEXT);
        // row 1 holds ads 1 and 2: the play icon on ad 2's picture
        ((ViewGroup) ((ViewGroup) buttons.get(2).getParent().getParent()).getChildAt(0)).getChildAt(1).performClick();
        Intent player = Shadows.shadowOf((Activity) rows.getContext()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("index", -1));
        // The player receives every ad of the wall plus the index to start at, here 2 of 7.
        assertEquals(7, ((VideoAds) player.getSerializableExtra("video_ads")).getVideoAd().size());
        buttons.get(1).performClick();
        ShadowLooper.idleMainLooper();
        // Ad 1's Download button opens ad v43-1's click URL in the WebView.
        assertTrue(lastPage(), lastPage().startsWith("http://ads.adsdk.example/jv/click?ad=v43-1&pkg=com.example.pocketrally&down.x="));
    }

    @Test
    public void theRewardedVideoPlaysInItsDialogAndReportsItsCompletion() throws Exception {
        JalvarenV4VCAd ad = new JalvarenV4VCAd(host);
        ad.setVideoEventListener(recorder(VideoEventListener.class));
        ad.loadAd(51);
        // show is called only once videoCanPlay is true.
        until("can play", ad::videoCanPlay);
        ad.show();
        // StartRun.createSurfaces is called on the dialog's decor view before playback is run.
        StartRun.createSurfaces(ad.getWindow().getDecorView());
        // Sixteen one-second idles pass the 15 s duration that setUp gives every video.
        for (int s = 0; s < 16; s++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until("complete tracked", () -> received("/jv/track?ad=v51-0&e=complete"));
        assertTrue(events.toString(), events.contains("onAdSuccess") && events.contains("onAdCompleted true"));
        ad.dismiss();
        ShadowLooper.idleMainLooper();
        // Dismissing the dialog must leave onAdClose as the last event.
        assertEquals("onAdClose", events.get(events.size() - 1));
    }

    private <T extends AbsVideoAdView> T load(T view, int slot) throws Exception {
        // A fixed height of 600 with full width gives the video view a real size to lay out.
        container.addView(view, new FrameLayout.LayoutParams(-1, 600));
        view.loadAd(slot);
        // Waits for onAdLoaded, after which StartRun.createSurfaces runs on the view.
        until("loaded", () -> events.contains("onAdLoaded"));
        StartRun.createSurfaces(view);
        return view;
    }

    @Test
    public void thePasterPlaysWithItsCountdownAndReportsItsButtons() throws Exception {
        VideoPasterView paster = new VideoPasterView(host);
        paster.setOnPasterVideoAdListener(recorder(OnPasterVideoAdListener.class));
        load(paster, 52);
        // Three seconds cover the 100 ms preparation delay and let the countdown move.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        until("started", () -> received("/jv/track?ad=v52-0&e=start"));
        int left = Integer.parseInt(paster.getTimeTextView().getText().toString());
        // With a 15 s video and some time played, the remaining count must lie strictly between 0
        // and 15.
        assertTrue("countdown " + left, left > 0 && left < 15);
        paster.getSkipButton().performClick();
        paster.getFullButton().performClick();
        paster.getAdDetailTextView().performClick();
        // The full-screen button reports its new state, which reads "true" here.
        assertTrue(events.toString(), events.containsAll(java.util.Arrays.asList("onSkipAdButtonClicked", "onFullButtonClicked true", "onAdDetailButtonClicked")));
        ShadowLooper.idleMainLooper();
        assertTrue(lastPage(), lastPage().startsWith("http://ads.adsdk.example/jv/click?ad=v52-0&"));
    }

    @Test
    public void thePlaqueAndTheCombinationPlayTheSlotsVideoAndReport() throws Exception {
        VideoTablePlaqueView plaque = new VideoTablePlaqueView(host);
        plaque.setOnAppcoachAdListener(recorder(OnAppcoachAdListener.class));
        load(plaque, 53);
        // not played by itself: the play icon starts it
        View play = find(plaque, VideoPlayerLayout.class);
        for (int i = 0; i < ((ViewGroup) play).getChildCount(); i++) {
            View v = ((ViewGroup) play).getChildAt(i);
            // The play icon is a shown ImageView whose drawable is a StateListDrawable; every
            // child matching that is clicked.
            if (v.isShown() && v instanceof ImageView && ((ImageView) v).getDrawable() instanceof StateListDrawable) v.performClick();
        }
        for (int s = 0; s < 16; s++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until("completed", () -> events.contains("onAdCompleted"));
        // Cleared so that the combination view's events are judged separately from the plaque's.
        events.clear();
        VideoCombinationView combination = new VideoCombinationView(host);
        combination.setOnAppcoachAdListener(recorder(OnAppcoachAdListener.class));
        load(combination, 54);
        // A short idle lets the combination view lay out its button before find looks for a shown
        // one.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        find(combination, android.widget.Button.class).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(events.toString(), events.contains("onAdClick"));
        assertTrue(lastPage(), lastPage().startsWith("http://ads.adsdk.example/jv/click?ad=v54-0&"));
    }

    // --- video player and video views: recycled rows, next ads, re-creation, empty answers ---

    private Intent videoWallPlayerIntent() throws Exception {
        // Runs the same steps as the video wall test and returns the intent for ad 2's player.
        AdapterView<?> rows = wall(VideoOfferWallActivity.class, 43, 4);
        ArrayList<View> buttons = new ArrayList<>();
        rows.findViewsWithText(buttons, "Download", View.FIND_VIEWS_WITH_TEXT);
        ((ViewGroup) ((ViewGroup) buttons.get(2).getParent().getParent()).getChildAt(0)).getChildAt(1).performClick();
        return Shadows.shadowOf((Activity) rows.getContext()).getNextStartedActivity();
    }

    @Test
    public void theWallsPlayerPlaysTheNextAdWhenOneCompletes() throws Exception {
        Activity player = Robolectric.buildActivity(VideoPlayerActivity.class, videoWallPlayerIntent()).setup().get();
        StartRun.createSurfaces(player.getWindow().getDecorView());
        // Sixteen seconds finish ad 2, and until gives the player time to move on to ad 3.
        for (int s = 0; s < 16; s++) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        until("ad 2 complete", () -> received("/jv/track?ad=v43-2&e=complete"));
        until("ad 3 started", () -> received("/jv/track?ad=v43-3&e=start"));
    }

    @Test
    public void aRecycledWallRowGetsNoThumbnailOfItsFormerAds() throws Exception {
        AdapterView<?> rows = wall(VideoOfferWallActivity.class, 43, 4);
        // The pause and idle let the first thumbnail loads finish so they do not mix with the
        // loads below.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // row 1 (ads 1 and 2) asks for its thumbnails, and the row is reused for row 2 (ads 3 and 4)
        // before they arrive
        View row = rows.getAdapter().getView(1, null, rows);
        // The row's tag holds its view holder, whose thumb and rightThumb show the two ads of a
        // row.
        VideoOfferWallActivity.VideoOfferItemHolder holder = (VideoOfferWallActivity.VideoOfferItemHolder) row.getTag();
        // Sleeps while the main looper is idle, so the loop ends once a result from the background
        // thumbnail loads has been posted.
        for (int i = 0; i < 100 && ShadowLooper.shadowMainLooper().isIdle(); i++) Thread.sleep(30);
        // The row is rebound to position 2 before that posted task runs.
        rows.getAdapter().getView(2, row, rows);
        ShadowLooper.shadowMainLooper().runOneTask();
        // After running exactly one pending task, neither thumbnail may hold a bitmap for the
        // row's former ads.
        assertNull(((BitmapDrawable) holder.thumb.getDrawable()).getBitmap());
        assertNull(((BitmapDrawable) holder.rightThumb.getDrawable()).getBitmap());
    }

    @Test
    public void theVideoWallInCombineModeIsRecreated() throws Exception {
        Intent intent = new Intent(host, VideoOfferWallActivity.class).putExtra("slotId", 43).putExtra("combine_mode", true);
        ActivityController<VideoOfferWallActivity> wall = Robolectric.buildActivity(VideoOfferWallActivity.class, intent).setup();
        // Recreating tears the activity down and builds it again with the same intent, including
        // "combine_mode".
        wall.recreate();
        assertNotNull(find(wall.get().getWindow().getDecorView(), VideoPlayerLayout.class));
    }

    @Test
    public void thePasterTakesAnEmptyAnswerAndAnAdWithoutIcons() throws Exception {
        VideoPasterView paster = new VideoPasterView(host);
        // An empty VideoAds is registered first and must not throw.
        paster.registerData(new VideoAds());
        VideoAds ads = new VideoAds();
        VideoAd ad = new VideoAd();
        ad.setVideoUrl("http://ads.adsdk.example/jv/media/0.mp4");
        ads.setVideoAd(ad);
        paster.registerData(ads);
        // An ad with nothing but a video URL still becomes the one the first child, the player
        // layout, may play.
        assertSame(ad, ((VideoPlayerLayout) paster.getChildAt(0)).getMayBePlayVideoAd());
    }

    @Test
    public void theViewsGiveNoAdInfoBeforeAnAdIsBound() {
        assertNull(new VideoCombinationView(host).getCurrentAdInfo());
        assertNull(new ImageAdCardView(host).getCurrentAdInfo());
    }

    @Test
    public void thePlayersImageTimerWithoutACurrentAdEndsQuietly() throws Exception {
        VideoPlayerLayout player = new VideoPlayerLayout(host);
        VideoAds ads = new VideoAds();
        VideoAd ad = new VideoAd();
        ad.setVideoUrl("http://ads.adsdk.example/jv/media/0.mp4");
        ads.setVideoAd(ad);
        player.registerData(ads);
        // the ad list was replaced by a shorter one
        player.setAdNo(1);
        List<Throwable> thrown = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The timer works off the calling thread, so exceptions are caught by swapping the default
        // uncaught handler and restored in finally whatever happens.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            player.startCompleteImageTimer();
            // 2.5 s of real time is allowed for the timer to fire.
            Thread.sleep(2500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", thrown.toString());
    }

    @Test
    public void theImageCardShowsOneAdAndATapOpensIt() throws Exception {
        ImageAdCardView card = card();
        // The card asks for one ad of slot 55.
        assertTrue(received("/sdk/ad/image?siteid=su8tw&slotid=55&count=1&scenes=1"));
        tap(card);
        assertTrue(lastPage(), lastPage().startsWith("http://ads.adsdk.example/jv/click?ad=55-0&"));
        assertTrue(events.contains("onAdClick"));
    }

    // The image card, the banner, the full-screen dialog and the rating as a host uses them.

    private ImageAdCardView card() throws Exception {
        ImageAdCardView card = new ImageAdCardView(host);
        // The listener is set before loadAd so that onAdAppeared is recorded.
        card.setOnAppcoachAdListener(recorder(OnAppcoachAdListener.class));
        container.addView(card);
        card.loadAd(55, 1);
        until("appeared", () -> events.contains("onAdAppeared"));
        return card;
    }

    @Test
    public void theImageCardReportsTheErrorWhenItsImagesStillFailAfterThreeRetries() throws Exception {
        // Every image request under /jv/img/ now gets a 404 with an empty body.
        server.handle("/jv/img/", ex -> StubServer.send(ex, 404, "text/plain", new byte[0]));
        // a new image loader, without the images that the tests before kept in memory or on disk
        Field loader = ImageLoader.class.getDeclaredField("instance");
        loader.setAccessible(true);
        loader.set(null, null);
        File[] kept = new File(host.getCacheDir(), "images").listFiles();
        // listFiles returns null when the images directory does not exist, hence the null check.
        for (int i = 0; kept != null && i < kept.length; i++) kept[i].delete();
        // Builds the new loader before the card asks for it.
        ImageLoader.getInstance(host);
        try {
            card();
            until("error", () -> events.contains("onAdError"));
        } finally {
            // JalvarenService.register puts the service's handlers back on the server, replacing
            // the 404 handler, even if the test fails.
            JalvarenService.register(server);
        }
    }

    @Test
    public void theImageCardShowsItsAdAgainInANewLayoutDirection() throws Exception {
        ImageAdCardView card = card();
        // Changing the direction rebuilds the card's layout, and the ad's title must appear in it
        // again.
        card.setAdLayoutDirection(2);
        assertEquals("Star Garden", find(card, TextView.class).getText().toString());
    }

    @Test
    public void theFullScreenAdCountsDownOnceWhenItsImageComesAfterTheShow() throws Exception {
        ImageFullScreenActivity dialog = new ImageFullScreenActivity(host);
        // Slot 56, one ad, 3000 ms of display, and a flag set to true.
        dialog.setRequestParams(56, 1, 3000, true);
        dialog.show();
        ImageView image = find(dialog.getWindow().getDecorView(), ImageView.class);
        // show runs first and the image arrives later, which is the order under test.
        until("image", () -> image.getDrawable() != null);
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        // The countdown must read "1S" here.
        assertEquals("1S", find(dialog.getWindow().getDecorView(), TextView.class).getText().toString());
    }

    @Test
    public void aRatingWithAFixedWidthIsMeasuredToIt() {
        RatingView rating = new RatingView(host);
        rating.setLayoutParams(new ViewGroup.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT));
        // An EXACTLY spec of 500 with a fixed-width layout param must yield exactly 500, whatever
        // the content would want.
        rating.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(500, rating.getMeasuredWidth());
    }

    private ImageAdBannerView banner(Drawable placeholder) throws Exception {
        ImageAdBannerView banner = new ImageAdBannerView(host);
        // Without a placeholder the banner keeps its own default.
        if (placeholder != null) banner.setDefaultDrawable(placeholder);
        banner.setOnAppcoachAdListener(recorder(OnAppcoachAdListener.class));
        // Slot 57, with 5 and 0 passed as the other two load arguments.
        banner.loadAd(57, 5, 0);
        until("appeared", () -> events.contains("onAdAppeared"));
        return banner;
    }

    private static ImageView page(ImageAdBannerView banner) {
        // The first page's ImageView sits at child 0 of the banner's first child.
        return (ImageView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0);
    }

    @Test
    public void theBannerReportsItsFirstPageOnceForSeveralLayouts() throws Exception {
        ImageAdBannerView banner = banner(null);
        for (int i = 0; i < 3; i++) {
            // Three full measure and layout passes at 600 by 200, each of which could report the
            // first page.
            banner.requestLayout();
            banner.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            banner.layout(0, 0, 600, 200);
        }
        until("impression", () -> received("/jv/track?e=impression&ad=57-0"));
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        // After waiting, ad 57-0 must have exactly one tracking request.
        assertEquals(1, server.receivedAt("/jv/track").stream().filter(r -> r.query.contains("ad=57-0")).count());
    }

    @Test
    public void theBannerShowsTheDefaultDrawableUntilThePageImageComes() throws Exception {
        Drawable placeholder = new ColorDrawable(Color.GRAY);
        ImageAdBannerView banner = banner(placeholder);
        // Right after onAdAppeared the first page still shows the placeholder.
        assertSame(placeholder, page(banner).getDrawable());
        // Attached with a height of 200, the banner loads its page image, which then replaces the
        // placeholder.
        container.addView(banner, new FrameLayout.LayoutParams(-1, 200));
        until("page image", () -> page(banner).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void theBannerLoadsThePagesWhichGotTheDefaultDrawableWhileWaiting() throws Exception {
        ImageAdBannerView banner = banner(null);
        // Here the placeholder is set after loadAd, while the pages wait for their images, and
        // those pages must still get their images once attached.
        banner.setDefaultDrawable(new ColorDrawable(Color.GRAY));
        container.addView(banner, new FrameLayout.LayoutParams(-1, 200));
        until("page image", () -> page(banner).getDrawable() instanceof BitmapDrawable);
    }
}
