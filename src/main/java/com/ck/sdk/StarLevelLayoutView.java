/*
 * Horizontal row of five TextViews built in the constructor and restyled as a whole on each
 * setRating call.
 */
package com.ck.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 一排五颗星，setRating(n) 点亮前 n 颗。
 */
public class StarLevelLayoutView extends LinearLayout {
	private static final int STAR_COUNT = 5;
	private static final int COLOR_ON = 0xFFFFA000;
	private static final int COLOR_OFF = 0xFFBDBDBD;

	public StarLevelLayoutView(Context context) {
		this(context, null);
	}

	public StarLevelLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		for (int i = 0; i < STAR_COUNT; i++) {
			addView(new TextView(context));
		}
		// Starting at zero gives every star the unlit text and color before any rating is set.
		setRating(0);
	}

	public void setRating(int rating) {
		for (int i = 0; i < STAR_COUNT; i++) {
			TextView star = (TextView) getChildAt(i);
			// Out-of-range values clamp in effect: -1 lights none, and 7 lights all five.
			star.setText(i < rating ? "\u2605" : "\u2606");
			star.setTextColor(i < rating ? COLOR_ON : COLOR_OFF);
		}
	}
}
