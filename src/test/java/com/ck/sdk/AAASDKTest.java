/*
 * Checks the ad plugin's behaviour under Robolectric through the game activity. setUp drops the
 * singletons and the recorded FakeAdapter calls. Each test starts the game, optionally replaces
 * the shipped config with CONFIG, and drives loads, closes, payments and float clicks. It then
 * checks what the adapter was asked to show, the event rows stored per platform, the rewards paid
 * and the floating windows. Singletons must be reset before the game starts, or they keep an
 * earlier test's context and state.
 */
package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ck.sdk.aa.database.event.CkEventDaoDbImpl;
import com.ck.sdk.aa.database.event.DBHelper;
import com.ck.sdk.aa.floatview.plugin.BAAImpl;
import com.ck.sdk.aa.floatview.plugin.IAAImpl;
import com.ck.sdk.aa.floatview.plugin.VAAImpl;
import com.ck.sdk.aa.floatview.widget.FloatViewBanner;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.utils.files.CacheDataUtil;
import com.ck.sdk.utils.files.SPUtil;
import com.obvarix.activity.GameActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AAASDKTest {
    /** AdMob and Unity name the test platforms (FakeAdapter); video after 2 interstitials */
    private static final String CONFIG = "{resultCode:0,interstitialTimesChangeVideo:'2',maxMoney:'600',"
            + "keepTotalTime:'0',keepOnceTime:'0',rewardNumber:'5',isShowFloatView:'1',videoShowMaxTime:'2',"
            + "instPosition:'1,2',mainpage:{x:1.0,y:0.5,showrate:100},rate:{instl:[{name:'AdMob',rate:1}],"
            + "banner:[{name:'AdMob',rate:1}],video:[{name:'Unity',rate:1}]},config:{AdMob:{id:'a'},Unity:{}}}";
    /**
     * Reward numbers paid through CKPay's listener, in the order paid.
     */
    private final List<Integer> rewards = new ArrayList<>();
    private GameActivity activity;

    /** Drops the singletons, which keep the context of an earlier test. */
    static void reset(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            // The event DAO keeps its singleton in sInstance; every other class passed in uses
            // instance.
            Field f = c.getDeclaredField(c == CkEventDaoDbImpl.class ? "sInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        reset(AAASDK.class, IAAImpl.class, BAAImpl.class, VAAImpl.class, CKPay.class, CkEventDaoDbImpl.class, DBHelper.class);
        // FakeAdapter's call list is static, so it is emptied before each test.
        FakeAdapter.calls.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.start();
        CKPay.getInstance().setRewardListener(rewards::add);
    }

    /** starts the game; a given config then arrives as the ad plugin's new config */
    private AAASDK start(String config) throws Exception {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        if (config != null) {
            // Drops the plugins built from the shipped config during setup, so they are built
            // again from the new one.
            reset(IAAImpl.class, BAAImpl.class, VAAImpl.class);
            SPUtil.setString(activity, "ad_config", config);
            AAASDK.getInstance(activity).asynAction(null, 0);
            ShadowLooper.idleMainLooper();
        }
        return AAASDK.getInstance(activity);
    }

    private <T extends View> T window(Class<T> type) {
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(WindowManager.class));
        // The first root view of the type among the game's windows, or null.
        for (View v : wm.getViews()) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    private List<String> events(String platform) throws Exception {
        JSONArray all = CkEventDaoDbImpl.getInstance(activity).findAllEvents();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            // Rows without a platform count as '-', so events("-") lists the platform-less ones.
            if (all.getJSONObject(i).has("event_type") && platform.equals(all.getJSONObject(i).optString("platform", "-"))) found.add(all.getJSONObject(i).optString("event_type"));
        }
        return found;
    }

    private List<String> shows() {
        List<String> shows = new ArrayList<>();
        // Only calls beginning with show, such as show2 or show3, are kept.
        for (String c : FakeAdapter.calls) if (c.startsWith("show")) shows.add(c);
        return shows;
    }

    @Test
    public void startAppliesTheShippedConfig() throws Exception {
        start(null);
        // With no config injected, the stored config is the shipped one.
        assertTrue(SPUtil.getString(activity, "ad_config", "").contains("\"Mobvista\""));
        assertEquals("[100]", events("-").toString());
        for (String c : new String[]{"JalvarenInterstitialAdSDK", "JalvarenBannerAdSDK", "JalvarenVideoAdSDK"}) {
            // Each of the three SDK plugins must appear in the plugin factory's load log.
            assertTrue(c, ShadowLog.getLogsForTag("PluginFactory-loadObject").stream().anyMatch(l -> l.msg.equals("com.ck.sdk." + c)));
        }
        assertEquals(View.VISIBLE, window(FloatViewBanner.class).getVisibility());
        assertEquals(View.VISIBLE, window(Button.class).getVisibility());
    }

    @Test
    public void interstitialAtAllowedPositionsAndEveryThirdTimeAVideo() throws Exception {
        AAASDK ad = start(CONFIG);
        // Position 3 is outside instPosition '1,2', so this call shows nothing.
        ad.loadAd(2, 3);
        for (int pos : new int[]{1, 2, 1}) {
            ad.loadAd(2, pos);
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        }
        // With interstitialTimesChangeVideo '2', the third allowed call shows a video instead of
        // an interstitial.
        assertEquals("[show2, show2, show3]", shows().toString());
        assertEquals("[101, 102, 106, 104, 101, 102, 106, 104, 101, 102]", events("AdMob").toString());
    }

    @Test
    public void bannerFloatsAtThePositionsPlaceAndCloseReloads() throws Exception {
        AAASDK ad = start(CONFIG);
        FloatViewBanner floatView = window(FloatViewBanner.class);
        ad.loadAd(1, 8);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) floatView.getLayoutParams();
        // mainpage x:1.0 places the float at the full display width and y:0.5 at half the height;
        // on a 480 px wide display x is 480.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, lp.x);
        assertEquals(activity.getWindowManager().getDefaultDisplay().getHeight() / 2, lp.y);
        TextView banner = (TextView) ((android.view.ViewGroup) floatView.getChildAt(0)).getChildAt(0);
        assertEquals("banner", banner.getText().toString());
        ad.closeAA(1, 8);
        // Closing empties the float; the second banner call is the reload after the close.
        assertEquals(0, floatView.getChildCount());
        assertEquals("[banner, banner]", FakeAdapter.calls.stream().filter("banner"::equals).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void videoAtPosition4PaysTheRewardAndTheShowLimitHidesTheFloat() throws Exception {
        AAASDK ad = start(CONFIG);
        Button videoFloat = window(Button.class);
        assertNotNull(videoFloat);
        // Clicking the video float plays a video, which pays rewardNumber '5' once.
        videoFloat.performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("[5]", rewards.toString());
        assertEquals(View.VISIBLE, videoFloat.getVisibility());
        assertTrue(CkEventDaoDbImpl.getInstance(activity).findAllEvents().toString()
                .contains("\"event_type\":104,\"platform\":\"Unity\",\"ad_type\":3"));
        // A video shown through loadAd at position 5 pays no reward but counts as the second show.
        ad.loadAd(3, 5);
        assertEquals("[5]", rewards.toString());
        assertEquals("[show3, show3]", shows().toString());
        assertEquals(2, SPUtil.getInt(activity, AAASDK.VIDEOSHOWTIMES, 0));
        // Two shows reach videoShowMaxTime '2', which hides the float.
        assertEquals(View.GONE, videoFloat.getVisibility());
    }

    @Test
    public void unpaidPurchaseKeepsAdsAndAPaidTotalOverTheLimitStopsThem() throws Exception {
        AAASDK ad = start(CONFIG);
        PayParams params = new PayParams();
        params.setProductId("coins");
        params.setPrice(7);
        // Price 7 is asked for but the purchase is never completed, so the stored total stays 0
        // and ads keep showing.
        CKSDK.getInstance().getPayPlugin().pay(params);
        assertEquals(0, CacheDataUtil.getUserTotalMoney(activity));
        ad.loadAd(2, 1);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // A paid record of 7 is added; after it, the next interstitial call shows nothing.
        CacheDataUtil.addPayRecord(activity, "coins", 7, true);
        ad.loadAd(2, 1);
        assertEquals("[show2]", shows().toString());
    }

    @Test
    public void aNonPayerGetsThePairsSecondFloatSwitchAndRewardAndAMissingKeyKeepsItsDefault() throws Exception {
        // The SDK result reports money 0 before start, so the player counts as a non-payer.
        SPUtil.setString(org.robolectric.RuntimeEnvironment.getApplication(), "jsonSdkResult", "{money:0}");
        // With isDependOnPay true, paired 'a;b' values depend on payment, and the non-payer gets
        // the second: reward 3 and the float shown; keepOnceTime is removed to check its default.
        AAASDK ad = start(CONFIG.replace("rewardNumber:'5',isShowFloatView:'1'", "isDependOnPay:true,rewardNumber:'5;3',isShowFloatView:'0;1'")
                .replace("keepOnceTime:'0',", ""));
        window(Button.class).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("[3]", rewards.toString());
        ad.loadAd(2, 1);
        // The video from the float click comes first, then the interstitial.
        assertEquals("[show3, show2]", shows().toString());
    }

    @Test
    public void theVideoFloatStaysHiddenWhenItIsNotToBeShown() throws Exception {
        start(null);
        Button videoFloat = window(Button.class);
        // With the switch turned off, a stop and start of the SDK must leave the float hidden.
        VAAImpl.getInstance().setShowFloatView(false);
        CKSDK.getInstance().onStop();
        CKSDK.getInstance().onStart();
        assertEquals(View.GONE, videoFloat.getVisibility());
    }

    @Test
    public void aVideoAskedForWhileThePreloadRunsPlaysThePlatformThatLoaded() throws Exception {
        start(CONFIG);
        // Rebuilds the video plugin so it is initialised below with two platforms.
        reset(VAAImpl.class);
        Field random = VAAImpl.class.getDeclaredField("random");
        random.setAccessible(true);
        Object shipped = random.get(null);
        // Draws 0, 1, 2 and so on modulo the bound, so the first load draws the first platform and
        // the next draw the second.
        random.set(null, new java.util.Random() {
            private int draws;
            @Override public int nextInt(int bound) { return draws++ % bound; } // Unity, then Appcoach
        });
        try {
            VAAImpl video = VAAImpl.getInstance();
            video.init(activity, com.ck.sdk.utils.ObjectTranslatorUtils.jsonArray2pojoList(
                    new JSONArray("[{name:'Unity',rate:1},{name:'Appcoach',rate:1}]"), com.ck.sdk.bean.ADRateBean.class),
                    new org.json.JSONObject("{Unity:{},Appcoach:{}}"), true);
            video.showVideo(4); // Unity's load has not answered yet
            ShadowLooper.idleMainLooper();
            // The second request comes after the first platform has loaded; shows must hold a
            // single show3 and one reward of 5.
            video.showVideo(4);
        } finally {
            // The random field is static, so the shipped one is put back even when the test fails.
            random.set(null, shipped);
        }
        assertEquals("[show3]", shows().toString());
        assertEquals("[5]", rewards.toString());
    }
}
