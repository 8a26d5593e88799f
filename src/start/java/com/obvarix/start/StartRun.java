/*
 * Drives the game through a scripted session inside Robolectric. run prepares the device, the stub
 * server and the reward listener, and sets up GameActivity. Then, for each action word, it calls
 * act, runs the main looper, plays any WebView page, follows started activities, plays a page
 * again and prints the screen with show. act handles game-level words itself and hands the rest to
 * JalvarenActions, then JalvarenViewActions. show and printView refill the static touchable list
 * behind touch's marks, so marks always refer to the last printout. The screens stack holds
 * activities started over the game, which screen() reads.
 */
package com.obvarix.start;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ck.sdk.AAASDK;
import com.ck.sdk.CKSDK;
import com.ck.sdk.PayParams;
import com.ck.sdk.plugin.CKPay;
import com.obvarix.activity.GameActivity;

import org.junit.Test;
import stubserver.StubServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/** Runs the program inside Robolectric's sandbox; started by {@link Start}. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewDriver.class)
public class StartRun {
    /**
     * How many log entries and stub server requests show has already printed, so each printout
     * lists only the new ones.
     */
    private int logsShown;
    private int requestsShown;
    /**
     * The game activity, built once in run and kept for the whole session.
     */
    private ActivityController<GameActivity> controller;
    /** activities the program started over the game, the top one first */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
    /** the views a finger can tap in the last screen shown, by their [touch N] mark */
    private static final List<View> touchable = new java.util.ArrayList<View>();

    @Test
    public void run() {
        // the device has its storage card mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.start();
        // the device's media player plays every video it is given for 15 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 100));
        // the game registers to receive the rewarded video's reward
        CKPay.getInstance().setRewardListener(new CKPay.RewardListener() {
            @Override
            public void onReward(int rewardNumber) {
                System.out.println("game: reward " + rewardNumber);
            }
        });
        Deque<String> actions = new ArrayDeque<String>();
        String given = System.getProperty("start.actions", "").trim();
        // Arguments are split on runs of whitespace; an empty property leaves the queue empty, so
        // only the start screen is printed.
        if (!given.isEmpty()) actions.addAll(Arrays.asList(given.split("\\s+")));
        // draws asked for first already hold for the plugins' first loads
        while ("draw".equals(actions.peek()) && actions.size() > 1) {
            actions.poll();
            draw(actions.poll());
        }
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        // Runs everything the setup posted to the main looper before the first printout.
        ShadowLooper.idleMainLooper();
        show("start");
        while (!actions.isEmpty()) {
            String action = actions.poll();
            act(action, actions);
            // The looper runs before pages and new screens are looked at, so anything the action
            // posted has already happened.
            ShadowLooper.idleMainLooper();
            playPage();
            follow();
            // a screen just started may have given its WebView a page too
            playPage();
            show(action);
        }
    }

    private void act(String action, Deque<String> args) {
        GameActivity activity = controller.get();
        switch (action) {
            case "back":
                // Down then up, as a key press is delivered, always to the game activity even when
                // another screen is on top.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // background loads (images) get up to a second of real time
                try {
                    // peek leaves the argument queued for the poll below; wait 3000 sleeps 1 s of
                    // real time, then advances the main looper by 3 s.
                    Thread.sleep(Math.min(1000, Long.parseLong(args.peek())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ShadowLooper.idleMainLooper(Long.parseLong(args.poll()), java.util.concurrent.TimeUnit.MILLISECONDS);
                break;
            case "ad":
                AAASDK.getInstance(activity).loadAd(Integer.parseInt(args.poll()), Integer.parseInt(args.poll()));
                break;
            case "close":
                AAASDK.getInstance(activity).closeAA(Integer.parseInt(args.poll()), Integer.parseInt(args.poll()));
                break;
            case "pay":
                PayParams params = new PayParams();
                params.setProductId("coins");
                params.setPrice(6);
                CKSDK.getInstance().getPayPlugin().pay(params);
                break;
            case "float":
                // Only the root views of windows are checked, so a floating window whose root is a
                // visible Button gets clicked.
                for (View v : windows()) {
                    if (v instanceof android.widget.Button && v.getVisibility() == View.VISIBLE) v.performClick();
                }
                break;
            case "tap":
                Activity screen = screen();
                // The argument is a resource id name looked up in the top screen's own package; a
                // name that finds no view clicks nothing.
                View target = screen.findViewById(screen.getResources().getIdentifier(args.poll(), "id", screen.getPackageName()));
                if (target != null) target.performClick();
                break;
            case "draw":
                draw(args.poll());
                break;
            case "touch":
                int mark = Integer.parseInt(args.poll());
                // Marks are 1-based indexes into touchable as the last show numbered them;
                // anything out of range is reported instead of tapped.
                if (mark >= 1 && mark <= touchable.size()) touch(touchable.get(mark - 1));
                else System.out.println("nothing marked [touch " + mark + "]");
                break;
            default:
                // JalvarenActions is asked first, so a word both know is handled there; screen()
                // gives the view actions the activity on top.
                if (!JalvarenActions.act(action, args, activity) && !JalvarenViewActions.act(action, args, activity, screen())) System.out.println("unknown action: " + action);
        }
    }

    /** The browser engine's part: a page the program gave a WebView is loaded. */
    private static void playPage() {
        // Compares WebView objects, not URLs: a page is played only when the view last given a
        // page differs from the one played before.
        if (WebViewDriver.last != null && WebViewDriver.last != WebViewDriver.played) {
            System.out.println("page " + ((ShadowWebView) Shadow.extract(WebViewDriver.last)).getLastLoadedUrl()
                    + " loaded: " + WebViewDriver.load(WebViewDriver.last));
        }
    }

    /** Starts the activities the program asked for and drops the finished ones. */
    private void follow() {
        android.content.Intent next;
        // Drains every start the application recorded, including those made by screens set up
        // earlier in this same loop.
        while ((next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Starts without a component, such as a view intent with data, are only printed.
            if (next.getComponent() == null) {
                System.out.println("started " + next.getAction() + " " + next.getDataString());
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // setup takes the new activity through create, start and resume with the intent it
                // was started with; the newest sits on top.
                screens.push(Robolectric.buildActivity(type, next).setup());
                createSurfaces(screens.peek().get().getWindow().getDecorView());
            } catch (ClassNotFoundException e) {
                System.out.println("no activity " + next.getComponent());
            }
            // Lets the new screen's posted work run before the next recorded start is read.
            ShadowLooper.idleMainLooper();
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) screens.pop().pause().stop().destroy();
    }

    /**
     * The plugin's draws by rate land on the platform from now on: its random source is replaced
     * by one that answers the start of the platform's share in the config's list.
     */
    private static void draw(String platform) {
        // The interstitial and the video plugin are both pointed at the same platform.
        draw(com.ck.sdk.aa.floatview.plugin.IAAImpl.class, "instl", platform);
        draw(com.ck.sdk.aa.floatview.plugin.VAAImpl.class, "video", platform);
    }

    private static void draw(Class<?> plugin, String type, String platform) {
        // META-INF/ad is read whole, since the \A delimiter matches only at the start of input,
        // and parsed as JSON.
        try (java.util.Scanner config = new java.util.Scanner(StartRun.class.getClassLoader().getResourceAsStream("META-INF/ad"), "UTF-8")) {
            org.json.JSONArray rates = new org.json.JSONObject(config.useDelimiter("\\A").next()).getJSONObject("rate").getJSONArray(type);
            int start = 0;
            // Sums the rates listed before the platform: with rates A:2, B:3 and platform B, start
            // is 2; with an unknown name it is the sum of all rates.
            for (int i = 0; i < rates.length() && !platform.equals(rates.getJSONObject(i).optString("name")); i++) {
                start += rates.getJSONObject(i).optInt("rate");
            }
            final int at = start;
            // Replaces the plugin's static random field by reflection, so every draw from it is
            // affected.
            java.lang.reflect.Field random = plugin.getDeclaredField("random");
            random.setAccessible(true);
            random.set(null, new java.util.Random() {
                @Override
                public int nextInt(int bound) {
                    // With start 2 and bound 5, nextInt returns 2, the first value of B's share; a
                    // start at or past the bound falls back to a real draw.
                    return at < bound ? at : super.nextInt(bound);
                }
            });
        } catch (Exception e) {
            // A missing resource, bad JSON or missing field is printed, and the field is left as
            // it was because the set comes last.
            System.out.println("draw: " + e);
        }
    }

    /** The display gives a new screen's surface views their surfaces. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // The callbacks are copied first because surfaceCreated may add or remove callbacks
            // while the loop runs.
            for (SurfaceHolder.Callback callback : new java.util.ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            // Groups that are not surface views are searched through, so nested surface views are
            // reached.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A finger's tap in the middle of the view, through its window. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view in window coordinates: a 100 by 40 view at (20, 300) is tapped at
        // (70, 320).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events go to the root view with the same down time, the up 50 ms later, so the
        // window routes them as one gesture.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private Activity screen() {
        // The top screen started over the game, or the game itself when none is open.
        return screens.isEmpty() ? controller.get() : screens.peek().get();
    }

    private void show(String after) {
        System.out.println("=== after " + after + " ===");
        // Marks restart at 1 with every printout.
        touchable.clear();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logsShown; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            System.out.println("log " + item.tag + ": " + item.msg);
        }
        logsShown = logs.size();
        List<StubServer.Received> requests = StubServer.get().received;
        // Requests longer than 100 characters are cut to their first 100, followed by an ellipsis.
        for (; requestsShown < requests.size(); requestsShown++) {
            String request = requests.get(requestsShown).toString();
            System.out.println("stand-in got " + (request.length() > 100 ? request.substring(0, 100) + "..." : request));
        }
        Activity activity = screen();
        System.out.println("activity " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        // The latest toast is printed on every show while one exists, not only when it is new.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Only the content view is printed, not the decor's own bars.
        printView(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        for (View v : windows()) {
            // Skips the top screen's and the game's own windows; the rest are floating windows,
            // printed with their position and title.
            if (v == activity.getWindow().getDecorView() || v == controller.get().getWindow().getDecorView()) continue;
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) v.getLayoutParams();
            System.out.println("float window at x=" + lp.x + " y=" + lp.y + (lp.getTitle().length() > 0 ? " (" + lp.getTitle() + ")" : "") + ":");
            printView(v, "  ");
        }
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = Shadow.extract(controller.get().getSystemService(android.content.Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    static void printView(View view, String indent) {
        // A null view prints nothing, so a window without a content view is skipped.
        if (view == null) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getVisibility() != View.VISIBLE) line.append(" [hidden]");
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) view).getDrawable();
            line.append(" [image ").append(d.getIntrinsicWidth()).append('x').append(d.getIntrinsicHeight()).append(']');
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] + view.getWidth() / 2;
        // A view is marked when it is clickable, shown and has its horizontal centre inside the
        // root's width: with a 480 px root, a view at x=480 with width 480 has its centre at 720
        // and gets no mark.
        if (view.isClickable() && view.isShown() && x >= 0 && x < view.getRootView().getWidth()) {
            // Added in print order, so marks count up depth-first.
            touchable.add(view);
            line.append(" [touch ").append(touchable.size()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printView(group.getChildAt(i), indent + "  ");
        }
    }
}
