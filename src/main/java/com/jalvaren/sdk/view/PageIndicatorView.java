/*
 * Draws a centred row of dots for paging. One filled dot marks the selected index and the rest are
 * thin translucent outlines. Callers set the count with setIndicatorNumber and then the current
 * page with setSelectIndicator. Each accepted change triggers a redraw, and onDraw steps across
 * the row from a start point centred on the whole row's width.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalvaren.sdk.utils.OfferwallHelper;

public class PageIndicatorView extends View {
	
	/**
	 * Dot radius and the gap between dots, in pixels, fixed at construction. The view's height is
	 * three radii, and each dot moves x by one diameter plus the gap.
	 */
	private final int radius;
	private final int spacing;
	private Paint selectedPaint;
	private Paint unselectedPaint;
	/**
	 * Stays 0, so nothing is drawn, until a count above 1 is set; selectedIndex starts at 0.
	 */
	private int indicatorNumber;
	private int selectedIndex;

	public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		radius = OfferwallHelper.dpToPx(getContext(), 3.0f);
		spacing = OfferwallHelper.dpToPx(getContext(), 6);
		initPaints();
	}

	public PageIndicatorView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public PageIndicatorView(Context context) {
		this(context, null);
	}

	private void initPaints() {
		unselectedPaint = new Paint();
		unselectedPaint.setAntiAlias(true);
		unselectedPaint.setStyle(Paint.Style.STROKE);
		unselectedPaint.setStrokeWidth(OfferwallHelper
				.dpToPx(getContext(), 1));
		unselectedPaint.setColor(Color.argb(80, 255, 255, 255));

		selectedPaint = new Paint();
		selectedPaint.setAntiAlias(true);
		selectedPaint.setStyle(Paint.Style.FILL);
		selectedPaint.setColor(Color.rgb(48, 128, 208));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthMeasureSpec,
				MeasureSpec.AT_MOST), radius * 3);
	}

	protected void setIndicatorNumber(int indicatorNumber) {
		// Counts of 1 or less are ignored and leave the previous count in place.
		if (indicatorNumber > 1) {
			this.indicatorNumber = indicatorNumber;
			invalidate();
		}
	}

	protected int getIndicatorNumber() {
		return indicatorNumber;
	}

	protected void setSelectIndicator(int index) {
		// Indexes outside 0..count-1 are dropped, which rejects every index while the count is
		// still 0, so set the count first.
		if (index < 0 || index >= indicatorNumber) {
			return;
		}
		this.selectedIndex = index;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (indicatorNumber > 0) {
			float xPoint = getStartXPoint();
			float yPoint = getStartYPoint();
			for (int i = 0; i < indicatorNumber; i++) {
				if (i == selectedIndex) {
					drawDot(canvas, selectedPaint, xPoint, yPoint);
				} else {
					drawDot(canvas, unselectedPaint, xPoint, yPoint);
				}
				// With a 3px radius and a 6px gap, the centres run 38, 50, 62 in the 100px example
				// below.
				xPoint += radius * 2 + spacing;
			}
		}
	}

	private float getStartXPoint() {
		// Centres the row and returns the first dot's centre. With a 3px radius, 6px spacing, 3
		// dots and no padding, the row is 30px; in a 100px view it starts at 35, centre 38.
		float result = getWidth() * 1.0f - getIndictorWidth();
		return result / 2f + radius;
	}

	private float getStartYPoint() {
		return getHeight() * 1.0f / 2f;
	}

	private void drawDot(Canvas canvas, Paint paint, float xPoint, float yPoint) {
		canvas.drawCircle(xPoint, yPoint, radius, paint);
	}

	private int getIndictorWidth() {
		if (indicatorNumber > 0) {
			int width = indicatorNumber * radius * 2;
			width += (indicatorNumber - 1) * spacing;
			// Left padding counts as part of the row here, so each pixel of it moves the centred
			// row half a pixel to the left.
			width += getPaddingLeft();
			return width;
		} else {
			return 0;
		}
	}
}
