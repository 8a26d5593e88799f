/*
 * Draws a star rating from two asset images. The background image is repeated max times, and the
 * progress image is repeated for the rating, with the last progress star clipped to half width
 * when the fraction is at least one half. Each star's size is the larger of a fixed pixel size and
 * the image's width or height, times a style scale. When both images load, wrap-content sizes are
 * derived from that star size.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.jalvaren.sdk.utils.OfferwallHelper;

public class RatingView extends View {
	
	public enum RatingStyle {
		NORMAL, SMALL, MIDDEL, LARGER
	}
	
	/**
	 * Multiplier on the star size, set by setRatingStyle; it stays 1.0 until a style is chosen.
	 */
	private float scale;
	private final int starSize;
	private final int starCount = 5;
	private int max = starCount;
	private float rating;
	private int padding;
	private Drawable backgroundDrawable;
	private Drawable progressDrawable;

	public RatingView(Context context) {
		this(context, null);
	}

	public RatingView(Context context, AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public RatingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		scale = 1.0f;
		starSize = OfferwallHelper.dpToPx(getContext(), 19);
		loadDrawables();
	}

	private void loadDrawables() {
		backgroundDrawable = OfferwallHelper.loadAssetDrawable(getContext(),
				"rating_bg.png");
		progressDrawable = OfferwallHelper.loadAssetDrawable(getContext(),
				"rating_progress.png");
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// 使用默认的大小
		if (backgroundDrawable == null || progressDrawable == null) {
			super.onMeasure(starSize, starSize);
		} else {
			// With scale 0.73, a 19px star and max 5, the wrapped width is (int) 13.87 = 13, times
			// 5, plus twice the padding.
			int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? (int) (scale
					* Math.max(starSize,
							backgroundDrawable.getIntrinsicWidth()))
					* max + padding * 2
					: widthMeasureSpec;
			int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? (int) (scale
					* Math.max(starSize, backgroundDrawable.getIntrinsicHeight()))
					+ padding * 2
					: heightMeasureSpec;
			height = MeasureSpec.makeMeasureSpec(height,
					MeasureSpec.EXACTLY);
			setMeasuredDimension(width, height);
		}
	}

	protected void setSmallStyle(boolean isSmall) {
		this.setRatingStyle(isSmall ? RatingStyle.SMALL : RatingStyle.NORMAL);
	}
	
	protected void setRatingStyle(RatingStyle style){
		switch(style){
		case LARGER:
			scale = 1.35f;
			break;
		case MIDDEL:
			scale = 1.1f;
			break;
		case NORMAL:
			scale = 1f;
			break;
		case SMALL:
			scale = 0.73f;
			break;
		}
		invalidate();
	}

	/**
	 * Width depends on max, so a layout pass is requested as well as a redraw. Negative values are
	 * ignored.
	 */
	protected void setMax(int max) {
		if (max >= 0) {
			this.max = max;
			requestLayout();
			invalidate();
		}
	}

	protected void setRating(float rating) {
		// Negative values are ignored; a new value is redrawn at once.
		if (rating < 0) {
			return;
		}
		this.rating = rating;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 绘制背景
		drawStars(canvas, backgroundDrawable, max);
		// 绘制进度条
		drawStars(canvas, progressDrawable, rating);
	}

	// 根据数量给Canvas添加对应大小的drawable
	private void drawStars(Canvas canvas, Drawable drawable, float num) {
		if (drawable != null) {
			int xPoint = padding;
			// Rounding decides how many stars to draw. 3.5 and 3.7 both round to 4 with the fourth
			// clipped to half, and 3.4 rounds to 3 full stars.
			int fullNum = Math.round(num);
			for (int i = 0; i < fullNum; i++) {
				// 判断是否满足半颗星星
				boolean isHalf = (i == (fullNum - 1)) && (num - (int) num >= 0.5f);
				// save and the matching restore limit the half-star clip to this pass of the loop.
				canvas.save();
				// 绘制半颗星星
				if (isHalf) {
					float starWidth = scale * Math.max(starSize, drawable.getIntrinsicWidth());
					canvas.clipRect(0, 0, xPoint + starWidth / 2, getBottom());
				}
				drawable.setBounds(xPoint, padding, xPoint
						+ (int) (scale * Math.max(starSize, drawable.getIntrinsicWidth())),
						padding
								+ (int) (scale * Math.max(starSize, drawable.getIntrinsicHeight())));
				drawable.draw(canvas);

				// The step uses the background image's width in both passes, so the progress stars
				// land on the background stars.
				xPoint += (int) (scale * Math.max(starSize,
						backgroundDrawable.getIntrinsicWidth())) + padding;
				canvas.restore();
			}
		}
	}
}
