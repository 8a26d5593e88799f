/*
 * Robolectric tests of GameActivity's start-up, lifecycle forwarding and exit. Each test sets the
 * shadowed external storage state first and builds the activity through an ActivityController. It
 * then checks toasts, log entries, files, views, window flags and the lifecycle calls that reach a
 * callback registered on the CKSDK instance.
 */
package com.obvarix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ck.sdk.ActivityCallbackAdapter;
import com.ck.sdk.CKSDK;
import com.migu.su8tw.R;
import com.obvarix.util.GameView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void launcherStartsTheGameAndForwardsLifecycle() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final List<String> calls = new ArrayList<>();
        // Only create() runs before the callback is set, so onCreate is never recorded and the
        // expected list begins at start.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        CKSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
            @Override public void onStart() { calls.add("start"); }
            @Override public void onResume() { calls.add("resume"); }
            @Override public void onPause() { calls.add("pause"); }
            @Override public void onStop() { calls.add("stop"); }
            @Override public void onDestroy() { calls.add("destroy"); }
        });
        GameActivity activity = controller.start().resume().get();

        assertFalse(activity.isFinishing());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Android/data/com.migu.su8tw/files").isDirectory());
        // get(0) requires the very first MobclickAgent entry to be the startWithConfigure line,
        // which the stub logs as "start appkey=... channel=...". Analytics must therefore start
        // before any onResume or onPause entry is logged.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").get(0).msg.contains("channel=10001"));
        // The content frame's first child is the activity's root layout, and that layout's first
        // child must be the GameView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layout.getChildAt(0) instanceof GameView);
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);

        controller.pause().stop().destroy();
        assertEquals("[start, resume, pause, stop, destroy]", calls.toString());
    }

    @Test
    public void unreadableStorageShowsTheToastAndFinishes() {
        // With storage removed, setup() still runs the whole create-start-resume sequence, and the
        // activity is expected to show the storage-failure toast and finish.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_read_storage_fail),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyExitsOnlyOnASecondPressWithinTwoSeconds() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        pressBack(activity);
        assertFalse(activity.isFinishing());
        assertEquals("再按一次退出游戏", ShadowToast.getTextOfLatestToast());

        // Three seconds after the first press the two-second window has passed, so this press
        // counts as a new first press.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        pressBack(activity);
        assertFalse("a press after two seconds is held back again", activity.isFinishing());

        // Half a second after the previous press lies inside the two-second window, so this press
        // finishes the activity.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends both the down and the up event, so the test holds whichever of the two the activity
     * reacts to.
     */
    private static void pressBack(GameActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
