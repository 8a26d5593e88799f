/*
 * Keeps the time of the last held-back back event in static state shared by all callers and
 * compares each new event against it on the uptime clock.
 */
package com.obvarix.util;

import android.os.SystemClock;
import android.widget.Toast;

import com.ck.sdk.CKSDK;

/**
 * Guards the exit: a first back press is held back with a short toast, a second one within two
 * seconds goes through.
 */
public class ExitGuard {
	/** the back key's event code */
	public static final int EVENT_BACK = 27;
	private static final long EXIT_INTERVAL = 2000;
	private static long lastBackTime = 0;

	/** returns true when the event is held back */
	public static boolean handleEvent(int event) {
		if (event != EVENT_BACK) return false;
		long now = SystemClock.uptimeMillis();
		// Example: presses at 10000 and 11500 ms differ by 1500 < 2000, so the second passes. The
		// reset to 0 makes a third press start over.
		if (lastBackTime != 0 && now - lastBackTime < EXIT_INTERVAL) {
			lastBackTime = 0;
			return false;
		}
		lastBackTime = now;
		Toast.makeText(CKSDK.getInstance().getContext(), "再按一次退出游戏", Toast.LENGTH_SHORT).show();
		return true;
	}
}
