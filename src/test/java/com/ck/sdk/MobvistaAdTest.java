/*
 * Robolectric tests that force a Mobvista-only ad configuration and check its native interstitial
 * screen, the reward video's payout, the event log, and how the video adapter loads before it
 * shows. setUp sets each singleton to null by reflection and starts the game. It then writes
 * CONFIG into shared preferences and calls asynAction, after which the tests expect Mobvista to
 * serve both interstitials and videos. events(from) reads the logged Mobvista event codes, so a
 * test can compare only the entries added after it began.
 */
package com.ck.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.ck.sdk.aa.database.event.CkEventDaoDbImpl;
import com.ck.sdk.aa.database.event.DBHelper;
import com.ck.sdk.aa.floatview.plugin.BAAImpl;
import com.ck.sdk.aa.floatview.plugin.IAAImpl;
import com.ck.sdk.aa.floatview.plugin.VAAImpl;
import com.ck.sdk.interfaces.AdCKSDKListener;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.utils.files.SPUtil;
import com.obvarix.activity.GameActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MobvistaAdTest {
    /** Mobvista alone for interstitials and videos, with the shipped keys */
    private static final String CONFIG = "{resultCode:0,interstitialTimesChangeVideo:'9',maxMoney:'600',keepTotalTime:'0',"
            + "keepOnceTime:'0',rewardNumber:'7',isShowFloatView:'1',rate:{instl:[{name:'Mobvista',rate:1}],banner:[],"
            + "video:[{name:'Mobvista',rate:1}]},config:{Mobvista:{appId:'30518',key:'k',InstlID:'su8tw-native',"
            + "rewardId:'coins',videoID:'su8tw-reward'}}}";
    /**
     * Reward amounts paid through CKPay; the video test expects the config's rewardNumber of 7.
     */
    private final List<Integer> rewards = new ArrayList<>();
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[]{AAASDK.class, IAAImpl.class, BAAImpl.class, VAAImpl.class, CKPay.class, CkEventDaoDbImpl.class, DBHelper.class}) {
            // The event DAO keeps its singleton in sInstance, and every other class here uses
            // instance.
            Field f = c.getDeclaredField(c == CkEventDaoDbImpl.class ? "sInstance" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.start();
        CKPay.getInstance().setRewardListener(rewards::add);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The config is written after the game has started, so asynAction is called and the looper
        // idled again before any test runs.
        SPUtil.setString(activity, "ad_config", CONFIG);
        AAASDK.getInstance(activity).asynAction(null, 0);
        ShadowLooper.idleMainLooper();
    }

    /** the Mobvista events logged from the given one on */
    private List<String> events(int from) throws Exception {
        JSONArray all = CkEventDaoDbImpl.getInstance(activity).findAllEvents();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if ("Mobvista".equals(all.getJSONObject(i).optString("platform"))) found.add(all.getJSONObject(i).optString("event_type"));
        }
        // Counts from the first Mobvista entry, so tests pass the size they took before acting.
        // For example, with 3 earlier entries, events(3) returns only the new ones.
        return found.subList(from, found.size());
    }

    @SuppressWarnings("unchecked")
    private <T> T view(android.app.Activity screen, String id) {
        // Resolves an id by its resource name in the screen's own package; because the cast is
        // unchecked, a wrong type fails only where the result is used.
        return (T) screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
    }

    @Test
    public void nativeInterstitialShowsTheCampaignAndReportsClickAndClose() throws Exception {
        // The count taken before acting marks where this test's events begin, since the events
        // logged during setup remain.
        int before = events(0).size();
        AAASDK.getInstance(activity).loadAd(2, 1);
        // The game launches the interstitial as an activity, so its intent is taken and the
        // activity is built by hand.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        NativeInterstitialActivity ad = Robolectric.buildActivity(NativeInterstitialActivity.class, intent).setup().get();
        ImageView icon = view(ad, "mobvista_interstitial_iv_icon");
        ImageView image = view(ad, "mobvista_interstitial_iv_image");
        // The images load in the background, so this polls up to 200 rounds of 20 ms, about 4 s,
        // until both drawables are set.
        for (int i = 0; i < 200 && (icon.getDrawable() == null || image.getDrawable() == null); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(96, icon.getDrawable().getIntrinsicWidth());
        assertEquals(320, image.getDrawable().getIntrinsicWidth());
        // The icon must have been fetched from the server exactly once.
        assertEquals(1, StubServer.get().receivedAt("/mv/img/icon/su8tw-native_1.png").size());
        assertEquals("App 1 of su8tw-native", ((TextView) view(ad, "mobvista_interstitial_iv_app_name")).getText().toString());
        assertEquals("Ad 1 for unit su8tw-native", ((TextView) view(ad, "mobvista_interstitial_tv_app_desc")).getText().toString());
        assertEquals("Install", ((TextView) view(ad, "mobvista_interstitial_tv_cta")).getText().toString());
        StarLevelLayoutView stars = view(ad, "mobvista_interstitial_star");
        // The rating is truncated to an int, called lit. The star at index lit − 1 must show one
        // character and the one at index lit the other; for example, a rating of 4.5 gives lit 4
        // and checks children 3 and 4.
        int lit = (int) ((com.mobvista.msdk.out.Campaign) intent.getSerializableExtra("campaign")).getRating();
        assertEquals("\u2605", ((TextView) stars.getChildAt(lit - 1)).getText().toString());
        assertEquals("\u2606", ((TextView) stars.getChildAt(lit)).getText().toString());

        ((android.view.View) view(ad, "mobvista_interstitial_ll_root")).performClick();
        ((android.view.View) view(ad, "mobvista_interstitial_rl_close")).performClick();
        // Clicking the root and then the close control finishes the ad screen.
        assertTrue(ad.isFinishing());
        // Three simulated seconds let the preload's events be logged before the list is compared.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // the close starts the next preload
        assertEquals("[106, 105, 101, 102]", events(before).toString());
    }

    @Test
    public void rewardVideoShowsClosesAndPaysTheReward() throws Exception {
        int before = events(0).size();
        // The video shows and closes within a single idle, and CKPay pays the configured reward of
        // 7.
        AAASDK.getInstance(activity).loadAd(3, 4);
        ShadowLooper.idleMainLooper();
        assertEquals("[7]", rewards.toString());
        assertEquals("[106, 104]", events(before).toString());
    }

    @Test
    public void videoNotReadyLoadsInsteadOfShowing() {
        final List<String> calls = new ArrayList<>();
        HashMap<String, String> params = new HashMap<>();
        params.put("appId", "30518");
        params.put("videoID", "su8tw-reward");
        // The adapter is built directly with only appId and videoID, outside AAASDK, so only this
        // listener hears its callbacks.
        MobvistaVideoAdSDK video = new MobvistaVideoAdSDK(activity, params);
        video.setAdListener(new AdCKSDKListener() {
            @Override public void onShowAd() { calls.add("show"); }
            @Override public void onLoadFail(String errMeg) { calls.add("fail"); }
            @Override public void onCloseAd() { calls.add("close"); }
            @Override public void onLoadSuccess() { calls.add("loaded"); }
            @Override public void onClick() { calls.add("click"); }
        });
        // Showing before any load does not show anything; the listener hears only that the ad
        // loaded.
        video.showAd(3);
        ShadowLooper.idleMainLooper();
        assertEquals("[loaded]", calls.toString());
        // Once the ad is ready, loadAd reports show and then close, with no second load callback.
        video.loadAd(3, 4);
        ShadowLooper.idleMainLooper();
        assertEquals("[loaded, show, close]", calls.toString());
    }
}
