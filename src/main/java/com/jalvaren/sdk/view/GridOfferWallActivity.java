/*
 * An offer-wall screen that shows image ads as cards in a three-column grid. getItemView builds or
 * recycles a cell: a RelativeLayout holding a CardLayout with an icon, title, subtitle and rating.
 * It binds the ad at the given position, starts an asynchronous icon load and reports each ad's
 * impression once. IconLoadCallback applies a loaded icon only if the image view still shows the
 * same ad. CardLayout paints the card background and opens the ad on a short, still press.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvaren.sdk.logic.ImageAdSingleton;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.abs.AbsImageOfferWallActivity;

public class GridOfferWallActivity extends AbsImageOfferWallActivity {

	private final int columnCount = 3;

	@Override
	protected View buildContentView() {
		return createLayout();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected AbsListView createLayout() {
		GridView gridView = new GridView(this);
		gridView.setNumColumns(columnCount);
		gridView.setHorizontalScrollBarEnabled(false);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setFadingEdgeLength(0);
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		return gridView;
	}

	@Override
	protected String getTitleText() {
		String title = null;
		// The title string is looked up by resource name; an id of 0 means no such resource
		// exists, so a built-in title chosen by locale is used.
		final int string_id = OfferwallHelper.getResourceId(this, "string",
				"appcoach_offerwall_grid_title");
		if (string_id != 0) {
			title = getResources().getString(string_id);
		} else {
			title = OfferwallHelper.isChineseLocale() ? "广告墙"
					: "Featured Apps";
		}
		return title;
	}

	@Override
	protected View getItemView(final ViewGroup parent, View convertView,
			final int position) {
		ViewHolder holder = null;
		// The icon size is a third of the smaller screen dimension, less margins. Example at 3x
		// density: padding 18, outer space 72, screen 1080 minus 36 gives 1044, so the icon is
		// 1044 / 3 - 72 = 276 px.
		int padding = OfferwallHelper.dpToPx(this, 6.0f);
		int measureOuterSpace = padding * 4;
		int measureSpace = OfferwallHelper.dpToPx(this, 6.0f);
		int screenSize = Math.min(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels)
				- measureSpace * 2;
		int iconSize = screenSize / columnCount - measureOuterSpace;
		// New cells keep their views in a ViewHolder tag, so recycled cells skip building the
		// hierarchy again.
		if (convertView == null) {
			holder = new ViewHolder();
			LinearLayout container = new CardLayout(this);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(padding, padding, padding, padding);
			holder.container = container;
			holder.icon = new ImageView(this);
			LinearLayout.LayoutParams iconlayout = new LinearLayout.LayoutParams(
					iconSize, iconSize);
			iconlayout.gravity = Gravity.CENTER_HORIZONTAL;
			iconlayout.setMargins(0, padding / 2, 0, 0);
			container.addView(holder.icon, iconlayout);

			final int dp2 = OfferwallHelper.dpToPx(this, 2.0f);
			holder.title = new TextView(this);
			holder.title.setTextSize(11.5f);
			holder.title.setSingleLine();
			holder.title.setTextColor(Color.rgb(47, 47, 47));
			holder.title.setPadding(0, 0, padding / 2, 0);
			LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			titleLayout.setMargins(dp2, dp2, dp2, 0);
			container.addView(holder.title, titleLayout);

			holder.subtitle = new TextView(this);
			holder.subtitle.setTextSize(10.5f);
			holder.subtitle.setSingleLine();
			holder.subtitle.setTextColor(Color.rgb(137, 137, 137));
			holder.subtitle.setEllipsize(TextUtils.TruncateAt.END);
			LinearLayout.LayoutParams subTitleLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			subTitleLayout.setMargins(dp2, 0, dp2, 0);
			container.addView(holder.subtitle, subTitleLayout);

			holder.ratingView = new RatingView(this);
			holder.ratingView.setMax(5);
			holder.ratingView.setSmallStyle(true);
			// A placeholder rating; the value for each ad is set when the cell is bound below.
			holder.ratingView.setRating(4.5f);
			LinearLayout.LayoutParams ratingLayout = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ratingLayout.setMargins(dp2, 0, dp2, dp2);
			container.addView(holder.ratingView, ratingLayout);

			RelativeLayout cell = new RelativeLayout(this);
			convertView = cell;
			RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			final int margin = OfferwallHelper.dpToPx(this, 5.0f);
			cellParams.setMargins(margin, margin, margin, margin);
			cellParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			cell.addView(container, cellParams);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ImageAd image = getImageAds().get(position);
		if (holder.title != null) {
			holder.title.setText(image.name);
		}
		if (holder.subtitle != null) {
			holder.subtitle.setText(image.description);
		}
		if (holder.icon != null) {
			// The default icon is shown first, so a recycled cell does not keep the previous ad's
			// image while the new one loads.
			final int defaultIconId = OfferwallHelper.getResourceId(this,
					"drawable", "appcoach_default_app_icon");
			if (defaultIconId != 0) {
				holder.icon.setImageDrawable(getResources().getDrawable(
						defaultIconId));
			} else {
				holder.icon.setImageBitmap(null);
			}
			// The ad is stored as the image view's tag; the callback compares against it to drop
			// results for a cell that has since been rebound.
			holder.icon.setTag(image);
			ImageLoader.getInstance(this).load(image.iconUrl, iconSize, iconSize,
					true, true, new IconLoadCallback(image, holder.icon));
		}
		// Ads without a positive rating show 4.5.
		holder.ratingView.setRating(image.rating > 0 ? image.rating : 4.5f);
		((CardLayout) holder.container).bindAd(image);

		// The reported flag on the ad stops rebinding during scrolling from sending the impression
		// again.
		if (!image.reported) {
			ImageAdSingleton.getInstance(this)
					.reportImpressionEvent(image.trackingUrl);
			image.reported = true;
			LogPrinter.i("Appcoach", "Report Image tracking Event, Tracking Url:"
					+ image.trackingUrl);
		}
		return convertView;
	}

	private class IconLoadCallback implements ImageLoader.ImageLoadCallback {

		private ImageView icon;
		private ImageAd ad;

		public IconLoadCallback(ImageAd ad, ImageView icon) {
			this.icon = icon;
			this.ad = ad;
		}

		@Override
		public void onSuccess(String url, Bitmap bitmap) {
			// Only apply the bitmap if it belongs to this ad's icon and the card still shows this ad
			if (ad != null && icon.getTag() == ad && !TextUtils.isEmpty(ad.iconUrl)
					&& ad.iconUrl.equals(url)) {
				icon.setImageBitmap(bitmap);
			}
		}

		@Override
		public void onFailure(String url) {
			// Any failed icon load asks the activity to retry, whichever ad it was for.
			GridOfferWallActivity.this.scheduleRetry();
		}
	}

	private class CardLayout extends LinearLayout {

		/**
		 * The border's stroke width; the card rectangle is inset by the same amount so the border
		 * stays inside the view.
		 */
		private int strokeWidth = OfferwallHelper.dpToPx(getContext(), 1.0f);
		private Paint paint = new Paint();
		private long pressTime;
		private boolean pressed;
		private boolean moved;
		private float pressX, pressY;
		private ImageAd ad;

		public CardLayout(Context context) {
			super(context);
			paint.setAntiAlias(true);
			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// The fill is drawn first, lighter when idle and darker while pressed, then the border
			// on the same rounded rectangle, then the children on top so they are not covered.
			final int corner = OfferwallHelper.dpToPx(getContext(), 4.0f);
			paint.setStyle(Paint.Style.FILL);
			RectF rect = new RectF(strokeWidth, strokeWidth, getWidth()
					- strokeWidth, getHeight() - strokeWidth);
			if (pressed) {
				paint.setColor(Color.rgb(240, 240, 240));
			} else {
				paint.setColor(Color.rgb(248, 248, 248));
			}
			canvas.drawRoundRect(rect, corner, corner, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.rgb(221, 221, 221));
			canvas.drawRoundRect(rect, corner, corner, paint);
			super.dispatchDraw(canvas);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		protected void bindAd(ImageAd ad) {
			this.ad = ad;
		}

		// A short press without movement opens the bound ad
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Every touch is consumed, so the card receives the whole gesture and redraws on each
			// event to show the pressed shade.
			final float x = event.getX();
			final float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressTime = System.currentTimeMillis();
				pressed = true;
				moved = false;
				pressX = x;
				pressY = y;
				break;
			case MotionEvent.ACTION_UP:
				// Only an up before the long-press timeout, with no move past twice the touch
				// slop, opens the ad; the up then falls through to the cancel case to clear the
				// press state.
				if (System.currentTimeMillis() - pressTime < ViewConfiguration
						.getLongPressTimeout() && !moved) {
					openAd(ad);
				}
			case MotionEvent.ACTION_CANCEL:
				pressed = false;
				pressTime = 0;
				moved = true;
				break;
			case MotionEvent.ACTION_MOVE:
				// Horizontal movement is checked only until moved is set, while vertical movement
				// beyond the limit sets it at any time.
				if ((!moved && Math.abs(x - pressX) > ViewConfiguration
						.getTouchSlop() * 2)
						|| ((Math.abs(y - pressY) > ViewConfiguration
								.getTouchSlop() * 2))) {
					moved = true;
				}
				break;
			}
			invalidate();
			return true;
		}

	}

}
