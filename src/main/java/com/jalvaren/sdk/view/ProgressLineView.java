/*
 * Draws a horizontal progress bar: a grey track across the padded width, with a translucent blue
 * line over it whose length is progress divided by max. onMeasure asks for a stroke-thick area
 * plus padding unless the parent fixes the size, and both setters trigger a redraw.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalvaren.sdk.utils.OfferwallHelper;

public class ProgressLineView extends View {
	
	private Paint paint;
	private int max;
	private int progress;
	private int strokeWidth;

	public ProgressLineView(Context context) {
		this(context, null);
	}

	public ProgressLineView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public ProgressLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		strokeWidth = OfferwallHelper.dpToPx(context, 2.5f);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(Color.BLUE);
		max = 100;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(
				measureSize(widthMeasureSpec, getPaddingLeft() + getPaddingRight()), 
				measureSize(heightMeasureSpec, getPaddingTop() + getPaddingBottom()));
	}
	
	/**
	 * Under EXACTLY the given size is used, padding included. Under AT_MOST the stroke width plus
	 * padding is used, capped by the limit. Otherwise the stroke width plus padding is used.
	 */
	private int measureSize(int measureSpec, int padding) {
		int result = strokeWidth + padding;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(strokeWidth + padding, specSize);
		}
		return result;
	}
	
	public void setMax(int max) {
		// Zero or negative values fall back to 100, which keeps the divisor in getIncrea above
		// zero.
		this.max = max > 0 ? max : 100;
		invalidate();
	}
	
	public int getMax() {
		return max;
	}
	
	/**
	 * Any value is stored; onDraw caps it at max, and negative values leave the line clamped at
	 * the left padding.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
	
	public int getProgress() {
		return progress;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float increa = getIncrea();
		int startX = getPaddingLeft();
		// Centres the stroke vertically in the stroke-high area below the top padding.
		int y = getPaddingTop() + (strokeWidth / 2);
		// Half the stroke is taken off because round caps extend each end by that much. With a
		// 200px inner width, max 100, progress 50, left padding 5 and a 4px stroke: endX = 2.0*50
		// + 5 - 2 = 103.
		int endX = Math.max(startX, (int) (increa * Math.min(progress, max)) + startX - (strokeWidth / 2));
		// The one paint is recoloured before each line, so the constructor's blue is never what is
		// drawn.
		paint.setColor(Color.GRAY);
		canvas.drawLine(startX, y, getMeasuredWidth() - getPaddingRight() - (strokeWidth / 2), y, paint);
		paint.setColor(Color.argb(180, 0, 47, 200));
		canvas.drawLine(startX, y, endX, y, paint);
	}
	
	private float getIncrea() {
		return (1.0f * (getMeasuredWidth() - (getPaddingLeft() + getPaddingRight()))) / max;
	}

}
