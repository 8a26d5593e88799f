/*
 * Lists image ads as rows of a scrolling list for the inherited offer-wall screen.
 * buildContentView supplies a ListView with a drawn divider, and getItemView builds each row once,
 * keeps its child views in a ViewHolder stored as the row's tag, and rebinds them when the row is
 * reused. Binding shows a placeholder icon, then loads the ad's icon through IconLoadCallback,
 * which drops results meant for a row that now shows another ad. The first time an ad's row is
 * bound, its impression is reported.
 */
package com.jalvaren.sdk.view;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvaren.sdk.logic.ImageAdSingleton;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.ImageLoader.ImageLoadCallback;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.abs.AbsImageOfferWallActivity;

public class ListOfferWallActivity extends AbsImageOfferWallActivity {
	
	
	@Override
	protected View buildContentView() {
		return createLayout();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected AbsListView createLayout() {
		ListView listView = new ListView(this);
		listView.setSelector(OfferwallHelper.buildStateDrawable(new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(Color.rgb(228, 228, 228))));
		listView.setHorizontalScrollBarEnabled(false);
		listView.setVerticalScrollBarEnabled(false);
		listView.setFadingEdgeLength(0);
		// Divider height uses the same 1.5 dp as the height of the divider bitmap.
		listView.setDividerHeight(OfferwallHelper.dpToPx(this,1.5f));
		listView.setDivider(createDivider());
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFooterDividersEnabled(true);
		return listView;
	}

	/** Draws the list divider line into a bitmap */
	private Drawable createDivider(){
		int bmHeight = OfferwallHelper.dpToPx(this, 1.5f);
		// The bitmap spans the full screen width, whatever the list's own width is.
		Bitmap bm = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels, bmHeight, Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(225, 225, 225));
		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(bmHeight);
		canvas.drawLine(0, 0, bm.getWidth(), bm.getHeight(), paint);
		return new BitmapDrawable(bm);
	}
	
	@Override
	protected View getItemView(ViewGroup parent, View convertView, int position) {
		ViewHolder holder = null;
		// Views are built only for a new row; a recycled convertView is reused through the holder
		// in its tag.
		if(convertView == null){
			holder = new ViewHolder();
			
			// root view
			int margin = OfferwallHelper.dpToPx(this, 10);
			LinearLayout root = new LinearLayout(this);
			convertView = root;
			root.setOrientation(LinearLayout.HORIZONTAL);
			root.setPadding(margin, margin, margin, margin);
			
			int width = OfferwallHelper.dpToPx(this, 58);
			
			LayoutParams params = null;
			
			// icon view
			holder.icon = new ImageView(this);
			params = new LinearLayout.LayoutParams(width, width);
			params.gravity = Gravity.CENTER_VERTICAL;
			root.addView(holder.icon, params);
			
			// middle view container 
			LinearLayout middleContainer = new LinearLayout(this);
			middleContainer.setOrientation(LinearLayout.VERTICAL);
			// Zero width with weight 1 lets the text column take the space left between the icon
			// and the download image.
			params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(margin, 0, margin, 0);
			params.weight = 1;
			root.addView(middleContainer, params);
			
			// title
			holder.title = new TextView(this);
			holder.title.setTextSize(15f);
			holder.title.setTextColor(Color.rgb(47, 47, 47));
			holder.title.setSingleLine();
			params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			middleContainer.addView(holder.title, params);
			
			//subtitle
			holder.subtitle = new TextView(this);
			holder.subtitle.setTextSize(13f);
			holder.subtitle.setMaxLines(2);
			holder.subtitle.setTextColor(Color.rgb(137, 137, 137));
			holder.subtitle.setEllipsize(TruncateAt.END);
			middleContainer.addView(holder.subtitle, params);
			
			// rating view
			holder.ratingView = new RatingView(this);
			holder.ratingView.setMax(5);
			// Placeholder rating; binding below sets the real value.
			holder.ratingView.setRating(4.5f);
			holder.ratingView.setSmallStyle(true);
			
			params.setMargins(0, OfferwallHelper.dpToPx(this, 3), 0, 0);
			middleContainer.addView(holder.ratingView, params);
			
			// download image
			int downloadImageWidth = OfferwallHelper.dpToPx(this, 28);
			holder.image = new ImageView(this);
			holder.image.setImageDrawable(OfferwallHelper.loadAssetDrawable(this, "download.png"));
			holder.image.setScaleType(ScaleType.FIT_XY);
			params = new LinearLayout.LayoutParams(downloadImageWidth, downloadImageWidth);
			params.setMargins(margin, 0, margin, 0);
			root.addView(holder.image, params);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		ImageAd ad = getImageAds().get(position);
		if(holder.title != null){
			holder.title.setText(ad.name);
		}
		if(holder.subtitle != null){
			holder.subtitle.setText(ad.description);
		}
		if(holder.icon != null){
			// Resource looked up by name, where 0 means none exists and the icon is cleared
			// instead, so a reused row never keeps the previous ad's icon while the new one loads.
			int defaultIcon = OfferwallHelper.getResourceId(this, "drawable", "appcoach_default_app_icon");
			if(defaultIcon != 0){
				holder.icon.setImageDrawable(getResources().getDrawable(defaultIcon));
			}else{
				holder.icon.setImageBitmap(null);
			}
			int width = OfferwallHelper.dpToPx(this, 52);
			// The tag records which ad currently owns this icon view; IconLoadCallback compares
			// against it to drop late results.
			holder.icon.setTag(ad);
			ImageLoader.getInstance(this).load(ad.iconUrl, width, width, new IconLoadCallback(ad, holder.icon));
		}
		// Ads with a rating of 0 or below show 4.5.
		holder.ratingView.setRating(ad.rating > 0 ? ad.rating : 4.5f);
		// The impression is sent once per ad object, the first time its row is bound, and not
		// after the activity is destroyed.
		if(!hasDestroyed() && !ad.reported){
			ImageAdSingleton.getInstance(ListOfferWallActivity.this).reportImpressionEvent(ad.trackingUrl);
			ad.reported = true;
			LogPrinter.i("Appcoach", "Report Image tracking Event, Tracking Url:"+ad.trackingUrl);
		}
		return convertView;
	}
	
	/**
	 * Holds the ad and view of one bind, so a result can be checked against the row's current
	 * owner.
	 */
	private class IconLoadCallback implements ImageLoadCallback{
		
		private ImageView iconView;
		private ImageAd ad;
		
		public IconLoadCallback(ImageAd ad, ImageView iconView) {
			super();
			this.iconView = iconView;
			this.ad = ad;
		} 
		
		@Override
		public void onSuccess(String url, Bitmap bm) {
			// Callbacks for any URL other than this ad's icon URL, or for a row rebound to another
			// ad, are ignored.
			if(this.ad == null
					|| iconView.getTag() != ad
					|| TextUtils.isEmpty(ad.iconUrl)
					|| !ad.iconUrl.equals(url)){
				LogPrinter.i("Appcoach", "load image fail, bm is empty");
				return;
			}
			iconView.setImageBitmap(bm);
		}

		@Override
		public void onFailure(String url) {
			// Failures go to the inherited scheduleRetry, and the row keeps its placeholder icon.
			scheduleRetry();
		}
		
	}

	@Override
	protected String getTitleText() {
		int id = OfferwallHelper.getResourceId(this, "string", "appcoach_offerwall_list_title");
		// A string resource with this name overrides the built-in title, whose text depends on
		// whether the locale is Chinese.
		return id != 0 ? getResources().getString(id) : OfferwallHelper.isChineseLocale() ? "广告墙" : "Featured Apps";
	}
	
}
