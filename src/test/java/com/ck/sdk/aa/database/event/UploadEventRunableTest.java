/*
 * Robolectric tests of the event upload, which posts stored events as JSON arrays to the stub
 * server at "/ck/a/e1", where the tests read them back. setUp clears three singletons by
 * reflection, starts the stub server, records how many posts that path already holds, and then
 * initialises the SDK, which schedules the upload runnable. Tests store events through the event
 * tools and advance the main looper so the scheduled runs fire. The uploads helper then collects
 * only the posts that arrived after the last mark and moves the mark forward.
 */
package com.ck.sdk.aa.database.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ck.sdk.aa.CKADPlatFromSDK;
import com.ck.sdk.aa.bean.CkEventBean;
import com.ck.sdk.aa.util.SPUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.CkAdService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadEventRunableTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Count of posts at "/ck/a/e1" already consumed; the stub server's log outlives a single test,
     * so each test compares only against this mark.
     */
    private int posted;

    @Before
    public void setUp() throws Exception {
        // Each pair is a class and its static singleton field; nulling them makes getInstance
        // build fresh objects bound to this test's application instead of reusing one from an
        // earlier test.
        for (Object[] single : new Object[][]{{CKADPlatFromSDK.class, "instance"}, {DBHelper.class, "instance"}, {CkEventDaoDbImpl.class, "sInstance"}}) {
            Field f = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        StubServer.start();
        CkAdService.register(StubServer.get());
        // Taken before initAdSdk so that a post from this test's first run counts as new.
        posted = StubServer.get().receivedAt("/ck/a/e1").size();
        CKADPlatFromSDK.getInstance().initAdSdk(app, "ckhd-sign-01"); // the upload runs 500 ms later, then each minute
    }

    /**
     * Polls up to 100 times, 30 ms apart and idling the main looper each round, until at least
     * atLeast new posts exist. It then waits 100 ms more and idles again so late posts and the
     * main-thread handling of answers are included. If fewer posts arrive it returns what is there
     * instead of failing, which the offline test uses to get an empty list.
     */
    private List<String> uploads(int atLeast) throws Exception {
        List<StubServer.Received> all = StubServer.get().receivedAt("/ck/a/e1");
        for (int i = 0; i < 100 && all.size() - posted < atLeast; i++, all = StubServer.get().receivedAt("/ck/a/e1")) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        List<String> bodies = new ArrayList<>();
        for (StubServer.Received r : all.subList(posted, all.size())) bodies.add(r.body);
        // Moving the mark means a later call returns only newer posts.
        posted = all.size();
        return bodies;
    }

    @Test
    public void eventsGoUpInBatchesOfTenAndSessionsOlderThanSevenDaysArePurged() throws Exception {
        CkEventDaoDbImpl dao = (CkEventDaoDbImpl) CkEventDaoDbImpl.getInstance(app);
        // Two rows share sid "old", one eight days old and one current; neither may be sent and
        // the table must end empty, so the whole session is dropped.
        for (long age : new long[]{8, 0}) { // a session that began eight days ago
            CkEventBean old = new CkEventBean();
            old.sid = "old";
            old.occur_time = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(age);
            old.event_data = "{\"sid\":\"old\"}";
            dao.addCkEvent(old);
        }
        // Six show/close pairs give 12 events, and the base ad event makes 13, sent as a batch of
        // 10 and a batch of 3 with the "CKHD" event third in the second batch.
        for (int i = 0; i < 6; i++) {
            CkEventTool.setAdShow("r101", "0");
            CkEventTool.setAdClose("r101", "0");
        }
        com.ck.sdk.database.CkEventTool.seBaseAdEvent(104, "CKHD", 2);
        // Advancing 500 ms fires the first scheduled run.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        List<String> bodies = uploads(2);
        assertEquals(2, bodies.size());
        assertEquals(10, new JSONArray(bodies.get(0)).length());
        assertEquals("CKHD", new JSONArray(bodies.get(1)).getJSONObject(2).getString("platform"));
        assertEquals(3, new JSONArray(bodies.get(1)).length());
        assertFalse(bodies.toString().contains("old"));
        assertEquals(0, dao.findAllEvents().length());
        // A successful upload leaves "uploadTime" set above zero.
        assertTrue(SPUtil.getLong(app, "uploadTime", 0) > 0);
    }

    @Test
    public void withoutNetworkOrWhenTheServerFailsTheEventsStay() throws Exception {
        CkEventTool.setAdRequest("0");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the run at 500 ms must post nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(0, uploads(1).size());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Answers the upload with status 500 and an empty body.
        StubServer.get().handle("/ck/a/e1", ex -> StubServer.send(ex, 500, "text/plain", new byte[0]));
        try {
            // One minute on, the periodic run fires and posts once.
            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            assertEquals(1, uploads(1).size());
        } finally {
            // Restores the normal handler even if the assertion fails, so later tests get normal
            // answers.
            CkAdService.register(StubServer.get());
        }
        // After the failed answer the event is still stored and "uploadTime" stays 0.
        assertEquals(1, CkEventDaoDbImpl.getInstance(app).findAllEvents().length());
        assertEquals(0, SPUtil.getLong(app, "uploadTime", 0));
    }

    @Test
    public void aFailedRequestIsLoggedUnderItsOwnCode() throws Exception {
        CkEventTool.setAdRequestFail("r101", "0");
        // The stored event's "c" field carries 13 for a failed request.
        assertEquals(13, CkEventDaoDbImpl.getInstance(app).findAllEvents().getJSONObject(0).getInt("c"));
    }

    @Test
    public void aRunThatFallsDueWhileAnUploadIsUnansweredSendsNoEventTwiceAndLosesNone() throws Exception {
        // Fifteen shows make a batch of 10 and a batch of 5.
        for (int i = 0; i < 15; i++) CkEventTool.setAdShow("r" + i, "0");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Waits for the first post without idling the main looper, so its answer is still
        // unhandled.
        for (int i = 0; i < 100 && StubServer.get().receivedAt("/ck/a/e1").size() == posted; i++) Thread.sleep(30);
        // the first batch is sent, its answer not yet handed to the main thread, when the next run starts
        Field task = CKADPlatFromSDK.class.getDeclaredField("uploadEventRunable");
        task.setAccessible(true);
        ((Runnable) task.get(CKADPlatFromSDK.getInstance())).run();
        // Waits for the second post; the sorted "a" values of both bodies must equal r0 to r14
        // exactly, so no event is missing or sent twice.
        for (int i = 0; i < 30 && StubServer.get().receivedAt("/ck/a/e1").size() < posted + 2; i++) Thread.sleep(30);
        List<String> sent = new ArrayList<>();
        for (String body : uploads(2)) {
            JSONArray batch = new JSONArray(body);
            for (int i = 0; i < batch.length(); i++) sent.add(batch.getJSONObject(i).getString("a"));
        }
        java.util.Collections.sort(sent);
        List<String> all = new ArrayList<>();
        for (int i = 0; i < 15; i++) all.add("r" + i);
        java.util.Collections.sort(all);
        assertEquals(all, sent);
        // Once both answers are handled, no event remains stored.
        assertEquals(0, CkEventDaoDbImpl.getInstance(app).findAllEvents().length());
    }
}
