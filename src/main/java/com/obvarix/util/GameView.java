/*
 * A plain View whose onPause and onResume only write a debug log line, so callers can keep their
 * lifecycle calls.
 */
package com.obvarix.util;

import android.content.Context;
import android.util.Log;
import android.view.View;

/**
 * A plain view in place of the absent engine's surface.
 */
public class GameView extends View {
	private static String TAG = "GameView";

	public GameView(Context context) {
		super(context);
	}

	public void onPause() {
		Log.d(TAG, "onPause");
	}

	public void onResume() {
		Log.d(TAG, "onResume");
	}
}
