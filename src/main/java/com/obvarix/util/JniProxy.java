/*
 * Stores the activity and the Fast8 game given to its constructor in private fields.
 */
package com.obvarix.util;

import android.app.Activity;

import com.obvarix.game.Fast8;

/**
 * The bridge to the absent native engine: it holds the activity and the game.
 */
public class JniProxy {
	private Activity mActivity;
	private Fast8 mGame;

	public JniProxy(Activity activity, Fast8 game) {
		mActivity = activity;
		mGame = game;
	}
}
