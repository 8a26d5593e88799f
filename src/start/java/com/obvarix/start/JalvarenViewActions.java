/*
 * Carries out the command-line actions that drive the SDK's ad screens and views inside the
 * running game. act matches the action word and takes its numeric arguments from the shared queue.
 * It then builds a view in a fresh container on the game's content, starts an offer wall activity
 * for StartRun to follow, or changes the shadowed network. Every listener is a printing proxy, so
 * callbacks appear in the output in the order they arrive. State kept between calls is static: the
 * current container, the last rewarded ad and the network saved by offline.
 */
package com.obvarix.start;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.mopub.VideoEventListener;
import com.jalvaren.sdk.view.AppcoachSplashAd;
import com.jalvaren.sdk.view.GridOfferWallActivity;
import com.jalvaren.sdk.view.ImageAdCardView;
import com.jalvaren.sdk.view.JalvarenV4VCAd;
import com.jalvaren.sdk.view.ListOfferWallActivity;
import com.jalvaren.sdk.view.OnPasterVideoAdListener;
import com.jalvaren.sdk.view.VideoCombinationView;
import com.jalvaren.sdk.view.VideoOfferWallActivity;
import com.jalvaren.sdk.view.VideoPasterView;
import com.jalvaren.sdk.view.VideoTablePlaqueView;
import com.jalvaren.sdk.view.abs.AbsVideoAdView;
import com.jalvaren.sdk.view.ads.OnMSplashADListener;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Deque;
import java.util.concurrent.TimeUnit;


/**
 * The start's actions on the Jalvaren SDK's screens and views, each called as a host app calls it
 * (README, Start): splash, offer walls, rewarded dialog, video views, image card. Their listeners
 * print what they are told; taps go through `touch N`.
 */
final class JalvarenViewActions {
    /**
     * The container the last view action placed on the game's content; host replaces it, and a
     * splash takes it off itself when dismissed.
     */
    private static FrameLayout host;
    /**
     * The ad built by the last v4vc action; v4vcshow shows this one, so v4vc must come first.
     */
    private static JalvarenV4VCAd v4vc;
    /**
     * The active network saved by offline and put back by online.
     */
    private static NetworkInfo network;

    /**
     * Returns false for a word it does not know, so StartRun can report it; cases that have
     * already settled return true at once and skip the final settle.
     */
    static boolean act(String action, Deque<String> args, Activity game, Activity screen) {
        switch (action) {
            case "splash": {
                final ViewGroup container = host(game, ViewGroup.LayoutParams.MATCH_PARENT);
                // The next argument is the slot id; onEnd detaches the container from the content
                // when the listener gets onADDismissed.
                new AppcoachSplashAd(game, container, Integer.parseInt(args.poll()), listener(OnMSplashADListener.class, "splash", () -> {
                    // the host removes the splash when it is dismissed
                    ((ViewGroup) container.getParent()).removeView(container);
                }));
                break;
            }
            case "wall": {
                String kind = args.poll();
                // grid and list pick their walls; any other kind, such as video, opens the video
                // wall.
                Class<? extends Activity> type = kind.equals("grid") ? GridOfferWallActivity.class
                        : kind.equals("list") ? ListOfferWallActivity.class : VideoOfferWallActivity.class;
                // Under Robolectric this only records the start; StartRun.follow builds and sets
                // up the wall activity afterwards.
                game.startActivity(new Intent(game, type).putExtra("slotId", Integer.parseInt(args.poll())).putExtra("title_txt", "Apps for you"));
                break;
            }
            case "walltap": {
                // a finger on the N-th card of the grid; a row's click as its list delivers it
                AdapterView<?> list = find(screen.getWindow().getDecorView(), AdapterView.class);
                int n = Integer.parseInt(args.poll());
                // N is an adapter position, but children are numbered from the first visible one:
                // with position 3 first on screen, N=5 is child 2.
                View item = list.getChildAt(n - list.getFirstVisiblePosition());
                // A list gets the click through performItemClick with N as both position and id;
                // other adapter views get a tap at the card's centre.
                if (list instanceof ListView) list.performItemClick(item, n, n);
                else tap(item);
                break;
            }
            case "offline":
            case "online": {
                ConnectivityManager cm = game.getSystemService(ConnectivityManager.class);
                ShadowConnectivityManager shadow = Shadow.extract(cm);
                // Offline saves the current network first, so a later online can restore that same
                // NetworkInfo.
                if (action.equals("offline")) network = cm.getActiveNetworkInfo();
                shadow.setActiveNetworkInfo(action.equals("offline") ? null : network);
                // The broadcast lets receivers registered for connectivity changes see the new
                // state.
                game.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            }
            case "v4vc":
                v4vc = new JalvarenV4VCAd(game);
                v4vc.setVideoEventListener(listener(VideoEventListener.class, "v4vc", null));
                v4vc.loadAd(Integer.parseInt(args.poll()));
                // The load is settled before videoCanPlay is read, so the answer reflects the
                // served response.
                settle();
                System.out.println("v4vc: videoCanPlay " + v4vc.videoCanPlay());
                return true;
            case "v4vcshow":
                v4vc.show();
                // The shown ad's window gets its surfaces, as the display would give them, so its
                // video can start.
                StartRun.createSurfaces(v4vc.getWindow().getDecorView());
                break;
            case "video": {
                String kind = args.poll();
                AbsVideoAdView view;
                if (kind.equals("paster")) {
                    VideoPasterView paster = new VideoPasterView(game);
                    paster.setOnPasterVideoAdListener(listener(OnPasterVideoAdListener.class, "paster", null));
                    view = paster;
                } else {
                    // plaque selects the table plaque view; any kind other than paster and plaque
                    // gives the combination view.
                    view = kind.equals("plaque") ? new VideoTablePlaqueView(game) : new VideoCombinationView(game);
                    view.setOnAppcoachAdListener(listener(OnAppcoachAdListener.class, kind, null));
                }
                // 300 dp in pixels: with a density of 2.0 the container is 600 px high.
                host(game, (int) (300 * game.getResources().getDisplayMetrics().density)).addView(view);
                view.loadAd(Integer.parseInt(args.poll()));
                settle();
                // Surfaces are created after the load has settled, so surface views that the load
                // added receive them too.
                StartRun.createSurfaces(view);
                return true;
            }
            case "card": {
                ImageAdCardView card = new ImageAdCardView(game);
                card.setOnAppcoachAdListener(listener(OnAppcoachAdListener.class, "card", null));
                host(game, ViewGroup.LayoutParams.WRAP_CONTENT).addView(card);
                card.loadAd(Integer.parseInt(args.poll()), 1);
                break;
            }
            case "run":
                // seconds pass for the players one at a time, the stand-in answering as they go
                for (int s = Integer.parseInt(args.poll()); s > 0; s--) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    settle();
                }
                return true;
            default:
                return false;
        }
        // Actions that broke out of the switch settle here before returning.
        settle();
        return true;
    }

    /** Lets the stand-in answer until it has had no request for 300 ms; views take answers 100 ms late. */
    private static void settle() {
        // The second round serves requests set off while the first round's answers were delivered;
        // each 200 ms idle covers the 100 ms delay.
        for (int round = 0; round < 2; round++) {
            JalvarenActions.settle();
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
    }

    /** A fresh container on the game's screen for the next view; the previous one goes. */
    private static FrameLayout host(Activity game, int height) {
        ViewGroup content = game.findViewById(android.R.id.content);
        // The previous container is removed only while still attached, since a dismissed splash
        // has already taken its own off.
        if (host != null && host.getParent() != null) content.removeView(host);
        host = new FrameLayout(game);
        // Full width at the given height; MATCH_PARENT gives the splash a full-screen container.
        content.addView(host, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        return host;
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type, or
     * null when the tree has none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** A finger's tap in the middle of the view, through its window. */
    private static void tap(View view) {
        StartRun.touch(view);
        // Lets the main looper run 100 ms so work posted by the touch is handled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    /** A listener of the type that prints each event it gets; onEnd runs on a splash's dismissal. */
    private static <T> T listener(Class<T> type, final String name, final Runnable onEnd) {
        // Builds a dynamic proxy for the interface; every method that is not Object's prints one
        // line and returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object's methods are answered directly: equals and hashCode by identity, and the
                // remaining case, toString, by the name.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : name;
            }
            StringBuilder line = new StringBuilder(name).append(": ").append(method.getName());
            // View and null arguments are left out; the others are appended with their toString
            // after the method name.
            for (int i = 0; args != null && i < args.length; i++) if (!(args[i] instanceof View) && args[i] != null) line.append(' ').append(args[i]);
            System.out.println(line);
            // Only a listener given onEnd, which is the splash's, reacts to onADDismissed.
            if (onEnd != null && method.getName().equals("onADDismissed")) onEnd.run();
            return null;
        }));
    }
}
