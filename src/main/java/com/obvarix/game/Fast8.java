/*
 * Keeps the activity it is built with; OnCreate only logs that activity's simple class name under
 * the tag Fast8.
 */
package com.obvarix.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * The game's native engine is absent: this keeps only the members GameActivity calls.
 */
public class Fast8 {
	private static String TAG = "Fast8";
	private Activity mActivity;

	public Fast8(Activity activity) {
		mActivity = activity;
	}

	public void OnCreate(Bundle savedInstanceState) {
		Log.d(TAG, "OnCreate " + mActivity.getClass().getSimpleName());
	}
}
