package com.obvarix.start;

import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowLooper;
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
    private int logsShown;
    private ActivityController<GameActivity> controller;
    /** activities the program started over the game, the top one first */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();

    @Test
    public void run() {
        // the device has its storage card mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StubServer.start();
        // the game registers to receive the rewarded video's reward
        CKPay.getInstance().setRewardListener(new CKPay.RewardListener() {
            @Override
            public void onReward(int rewardNumber) {
                System.out.println("game: reward " + rewardNumber);
            }
        });
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        ShadowLooper.idleMainLooper();
        show("start");
        Deque<String> actions = new ArrayDeque<String>();
        String given = System.getProperty("start.actions", "").trim();
        if (!given.isEmpty()) actions.addAll(Arrays.asList(given.split("\\s+")));
        while (!actions.isEmpty()) {
            String action = actions.poll();
            act(action, actions);
            ShadowLooper.idleMainLooper();
            follow();
            show(action);
        }
    }

    private void act(String action, Deque<String> args) {
        GameActivity activity = controller.get();
        switch (action) {
            case "back":
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "wait":
                // background loads (images) get up to a second of real time
                try {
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
                for (View v : windows()) {
                    if (v instanceof android.widget.Button && v.getVisibility() == View.VISIBLE) v.performClick();
                }
                break;
            case "tap":
                Activity screen = screen();
                View target = screen.findViewById(screen.getResources().getIdentifier(args.poll(), "id", screen.getPackageName()));
                if (target != null) target.performClick();
                break;
            default:
                if (!JalvarenActions.act(action, args, activity)) System.out.println("unknown action: " + action);
        }
    }

    /** Starts the activities the program asked for and drops the finished ones. */
    private void follow() {
        android.content.Intent next;
        while ((next = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() == null) {
                System.out.println("started " + next);
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screens.push(Robolectric.buildActivity(type, next).setup());
            } catch (ClassNotFoundException e) {
                System.out.println("no activity " + next.getComponent());
            }
            ShadowLooper.idleMainLooper();
        }
        while (!screens.isEmpty() && screens.peek().get().isFinishing()) screens.pop().pause().stop().destroy();
    }

    private Activity screen() {
        return screens.isEmpty() ? controller.get() : screens.peek().get();
    }

    private void show(String after) {
        System.out.println("=== after " + after + " ===");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logsShown; i < logs.size(); i++) {
            ShadowLog.LogItem item = logs.get(i);
            System.out.println("log " + item.tag + ": " + item.msg);
        }
        logsShown = logs.size();
        Activity activity = screen();
        System.out.println("activity " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        printView(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        for (View v : windows()) {
            if (v == activity.getWindow().getDecorView() || v == controller.get().getWindow().getDecorView()) continue;
            android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) v.getLayoutParams();
            System.out.println("float window at x=" + lp.x + " y=" + lp.y + ":");
            printView(v, "  ");
        }
    }

    private List<View> windows() {
        ShadowWindowManagerImpl wm = org.robolectric.shadow.api.Shadow.extract(controller.get().getSystemService(android.content.Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    static void printView(View view, String indent) {
        if (view == null) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getName());
        if (view.getVisibility() != View.VISIBLE) line.append(" [hidden]");
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            android.graphics.drawable.Drawable d = ((android.widget.ImageView) view).getDrawable();
            line.append(" [image ").append(d.getIntrinsicWidth()).append('x').append(d.getIntrinsicHeight()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printView(group.getChildAt(i), indent + "  ");
        }
    }
}
