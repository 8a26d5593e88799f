/*
 * Shows video ads as a scrolling wall in which every fourth list row is one full-width card and
 * the rows between hold two half-width cards, filled from the inherited mVideoAds model as the
 * list asks for views. getOfferwallCount and the adIndex formula in getItemView must agree on this
 * seven-ads-per-four-rows layout, or rows would read past the ad list. A tap on a thumbnail or
 * play icon opens a player, either as a separate activity or as an embedded fragment, and a tap on
 * a card's button opens that ad's click-through URL. In combine mode the embedded player is shown
 * before the data request and is loaded or closed when the request ends. The player's callbacks
 * and the load results are passed on to the registered listener.
 */
package com.jalvaren.sdk.view;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.model.video.LineIconInfo;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.NetworkUtils;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.utils.StorageConfig;
import com.jalvaren.sdk.view.abs.AbsVideoOfferWallActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class VideoOfferWallActivity extends AbsVideoOfferWallActivity {

	/**
	 * Views of one list row, kept as the row's tag. Half-width rows fill both the plain and the
	 * right-prefixed fields, while full-width rows fill only the plain ones. rootView is the view
	 * handed back to the list.
	 */
	class VideoOfferItemHolder {
		ImageView thumb;
		TextView title;
		RatingView ratingBar;
		Button actionButton;
		ImageView playIcon;

		// container of the left (or only) card
		ViewGroup leftContainer;

		// container of the right card
		ViewGroup rightContainer;

		ImageView rightThumb;
		TextView rightTitle;
		RatingView rightRatingBar;
		ImageView rightPlayIcon;

		ViewGroup rootView;
		Button rightActionButton;
	}

	/**
	 * Card sizes in pixels, set once in initDimension before any row is built.
	 */
	private int fullWidth, fullHeight;
	private int halfWidth, halfHeight;
	private int smallSpacing;
	private int rowGap, rowMarginTop;
	private int textMargin;
	private int ratingMargin;
	private int verticalMargin;
	private int buttonMarginHorizontal;
	private int buttonHeight;

	private StateListDrawable buttonBackground;
	private String buttonText;
	/**
	 * Shown behind each thumbnail, so a card whose image is missing, failed or still loading shows
	 * this colour.
	 */
	private int placeholderColor = Color.rgb(24, 29, 30);

	public static final String EXTRA_END_CARD_BUTTONG_TEXT = "end_car_button_text";
	
	public static final String EXTRA_WALL_BUTTON_TEXT = "wall_button_text";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initDimension();

		buttonBackground = OfferwallHelper.createStateDrawable(this, "btn_bg_normal.9.png", "btn_bg_press.9.png");
		// When this extra is absent or empty, buttons keep the localized default label set when
		// their card is built.
		buttonText = getIntent().getStringExtra(EXTRA_WALL_BUTTON_TEXT);
	}
	
	private void initDimension(){
		DisplayMetrics matric = getResources().getDisplayMetrics();
		final int screenWidth = matric.widthPixels;
		// The card aspect is width over height of the screen. On a 1080x1920 screen the rate is
		// 0.5625, giving a 1080x607 full card and a 540x303 half card.
		final float rate = 1.0f * screenWidth / matric.heightPixels;
		fullWidth = screenWidth;
		fullHeight = (int) ( rate * fullWidth);
		halfWidth = fullWidth / 2;
		halfHeight = (int) (rate * halfWidth);

		rowGap = OfferwallHelper.dpToPx(this, 9);
		rowMarginTop = OfferwallHelper.dpToPx(this, 10);
		textMargin = OfferwallHelper.dpToPx(this, 3.5f);
		verticalMargin = OfferwallHelper.dpToPx(this, 5);
		// Buttons reuse the vertical margin as their side margin.
		buttonMarginHorizontal = verticalMargin;
		buttonHeight = OfferwallHelper.dpToPx(this, 30);
		ratingMargin = OfferwallHelper.dpToPx(this, 14);
		smallSpacing = OfferwallHelper.dpToPx(this, 3.f);
	}
	
	@Override
	protected void requestData(){
		// Read before super.requestData so that, in combine mode, the player fragment is already
		// on screen with no ads while the request runs, and loadDataSuccess can fill it later.
		combineMode =  getIntent().getBooleanExtra("combine_mode", false);
		LogPrinter.i("Appcoach", "requestData mCombineModel : " + combineMode);
		if(combineMode) {
			// Index 0 and a null model here, because no ads have been loaded yet.
			showVideoPlayer(0, null);
		}
		super.requestData();
	}
	@Override
	protected AbsListView buildContentView(){
		ListView listview = new ListView(this);
		// Transparent pressed and normal states, so tapping a row shows no highlight; cards handle
		// their own taps.
		listview.setSelector(OfferwallHelper.buildStateDrawable(new ColorDrawable(Color.TRANSPARENT), new ColorDrawable(
				Color.TRANSPARENT)));
		listview.setHorizontalScrollBarEnabled(false);
		listview.setVerticalScrollBarEnabled(false);
		listview.setFadingEdgeLength(0);
		listview.setDividerHeight(0);
		listview.setCacheColorHint(Color.TRANSPARENT);
		listview.setFooterDividersEnabled(true);
		listview.setBackgroundColor(Color.BLACK);
		
		return listview;
	}
	
	@Override
	protected int getRequestNumber(){
		// Seven is also the block size that getOfferwallCount uses for each full-width row.
		return 7;
	}
	
	@Override
	protected String getTitleText() {
		int stringId = OfferwallHelper.getResourceId(this, "string", "appcoach_offerwall_video_title");
		// An id of 0 is treated as a missing resource, and the text falls back to a localized
		// literal.
		return stringId == 0 ? (OfferwallHelper.isChineseLocale() ? "视频墙" : "Featured Videos") : getResources()
				.getString(stringId);
	}
	
	@Override
	protected View getItemView(ViewGroup parent, View convert, int position) {
		// A recycled view is cast back to this holder, so the list must hand back only a convert
		// view built for the same style type.
		final int type = getOfferwallSytleType(position);
		VideoOfferItemHolder holder;
		if (convert == null) {
			if (type == 0) { // full screen
				holder = createLayout();
			} else {
				holder = buildRow();
			}
			convert = holder.rootView;
			convert.setTag(holder);
		} else {
			holder = (VideoOfferItemHolder) convert.getTag();
		}

		final ArrayList<VideoAd> videoAds = mVideoAds.getVideoAd();
		// every fourth row holds one full-width ad, the other rows hold two ads each
		final int adIndex = 2 * position - (position / 4);
		if (type == 0) {
			// The old bitmap is cleared first so a recycled row does not show the previous ad's
			// image while the new one loads.
			holder.thumb.setImageBitmap(null);
			VideoAd ad = videoAds.get(adIndex);
			String startLineIconUrl = getStartLineIconUrl(ad);
			// The URL is stored as a tag, even when null, so that ThumbLoadCallback can drop a
			// bitmap that arrives after the row has been rebound.
			holder.thumb.setTag(startLineIconUrl);
			LogPrinter.i("Appcoach", "thumb width: " + holder.thumb.getWidth() + "--measure width: " + holder.thumb.getMeasuredWidth() + "--thumb height:" + holder.thumb.getHeight() + "---thumb measure height:" + holder.thumb.getMeasuredHeight());
			if (!TextUtils.isEmpty(startLineIconUrl))
				ImageLoader.getInstance(this).load(startLineIconUrl, "thumb", fullWidth, fullHeight, false, true, new ThumbLoadCallback(holder.thumb, startLineIconUrl));
			holder.title.setText(ad.getAdTitle());
			holder.playIcon.setOnClickListener(new ItemClickListener(adIndex));
			// Full-width rows after the first get a top gap to separate them from the half row
			// above; the first row resets it because recycled views keep old padding.
			if (position != 0) {
				holder.leftContainer.setPadding(0, rowGap, 0, 0);
			} else {
				holder.leftContainer.setPadding(0, 0, 0, 0);
			}
			// Buttons use click type 2 and pass their card's container, while thumbnails and play
			// icons use the default play type.
			holder.actionButton.setOnClickListener(new ItemClickListener(adIndex, 2, holder.leftContainer));
			holder.thumb.setOnClickListener(new ItemClickListener(adIndex));

			if (!TextUtils.isEmpty(buttonText)) {
				holder.actionButton.setText(buttonText);
				changeButtonSize(holder.actionButton);
			}
		} else {

			holder.thumb.setImageBitmap(null);
			// In half rows adIndex points at the right ad, so the left ad is the one before it.
			VideoAd ad = videoAds.get(adIndex - 1);
			String startLineIconUrl = getStartLineIconUrl(ad);
			holder.thumb.setTag(startLineIconUrl);
			if (!TextUtils.isEmpty(startLineIconUrl))
				ImageLoader.getInstance(this).load(startLineIconUrl, "thumb", halfWidth, halfHeight, false, true, new ThumbLoadCallback(holder.thumb, startLineIconUrl));
			holder.title.setText(ad.getAdTitle());
			holder.playIcon.setOnClickListener(new ItemClickListener(adIndex - 1));

			holder.actionButton.setOnClickListener(new ItemClickListener(adIndex - 1, 2, holder.leftContainer));
			holder.thumb.setOnClickListener(new ItemClickListener(adIndex - 1));
			if (!TextUtils.isEmpty(buttonText)) {
				holder.actionButton.setText(buttonText);
				changeButtonSize(holder.actionButton);
			}
			// On the last row an odd number of remaining ads leaves the right slot empty. With 9
			// ads, position 5 gives adIndex 9, which is not below 9, so the right card is hidden.
			if (adIndex < videoAds.size()) {
				holder.rightThumb.setImageBitmap(null);
				ad = videoAds.get(adIndex);
				startLineIconUrl = getStartLineIconUrl(ad);
				holder.rightThumb.setTag(startLineIconUrl);
				if (!TextUtils.isEmpty(startLineIconUrl))
					ImageLoader.getInstance(this).load(startLineIconUrl, "thumb", halfWidth, halfHeight, false, true, new ThumbLoadCallback(holder.rightThumb, startLineIconUrl));
				
				holder.rightTitle.setText(ad.getAdTitle());
				holder.rightPlayIcon.setOnClickListener(new ItemClickListener(adIndex));
				holder.rightActionButton.setOnClickListener(new ItemClickListener(adIndex, 2, holder.rightContainer));
				holder.rightThumb.setOnClickListener(new ItemClickListener(adIndex));
				if (!TextUtils.isEmpty(buttonText)) {
					holder.rightActionButton.setText(buttonText);
					changeButtonSize(holder.rightActionButton);
				}
				holder.rightContainer.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the empty slot's weighted space, so the left
				// card stays half width.
				holder.rightContainer.setVisibility(View.INVISIBLE);
			}

		}
		return convert;
	}
	
	/**
	 * Returns the resource URL of the first line icon whose offset is "start", ignoring case, or
	 * null when there is no ad, no icon list, or no such icon.
	 */
	private String getStartLineIconUrl(VideoAd ad){
		if(ad==null || ad.getLineIcon()==null ||ad.getLineIcon().size()==0){
			return null;
		}
		
		Iterator<LineIconInfo> iterator = ad.getLineIcon().iterator();
		while (iterator.hasNext()) {
			LineIconInfo lineIcon = iterator.next();
			if(lineIcon.getOffset()!=null && lineIcon.getOffset().equalsIgnoreCase("start")){
				return lineIcon.getResourceUrl();
			}
		}
		return null;
	}
	
	
	/**
	 * Tied to one ImageView and the URL it was asked to show, so late results can be matched
	 * against the view's current tag.
	 */
	private class ThumbLoadCallback implements ImageLoader.ImageLoadCallback {
		private String imageUrl;

		private ImageView imageView;

		public ThumbLoadCallback(ImageView view, String imageUrl) {
			this.imageUrl = imageUrl;
			this.imageView = view;
		}

		@Override
		public void onSuccess(String id, Bitmap bitmap) {
			// Only the bitmap delivered for the url this callback was created with is applied, and
			// only while the view still shows that url's ad: a recycled row is tagged with its new
			// ad's url. Failures leave the placeholder background colour showing.
			if (imageUrl.equals(id) && imageUrl.equals(imageView.getTag())) {
				imageView.setImageBitmap(bitmap);
			}
		}

		@Override
		public void onFailure(String id) {

		}
	}
	
	@Override
	protected int getOfferwallCount(){
		// An absent or empty ad list yields no rows.
		if(mVideoAds==null || mVideoAds.getVideoAd()==null || mVideoAds.getVideoAd().size()<=0){
			return 0;
		}
		
		int adNum = mVideoAds.getVideoAd().size();
		int fullScreenNum = (int) Math.ceil(adNum*1.0f/7.0f);
		// Full rows take one ad each and half rows take two. With 8 ads this gives ceil(8/7) = 2
		// full rows and ceil(6/2) = 3 half rows, so 5 rows, positions 0 to 4.
		int halfScreenNum = (int) Math.ceil((adNum*1.0f - fullScreenNum)/2);
		return fullScreenNum+halfScreenNum;
	}
	
	@Override
	protected int getOfferwallStyleCount(){
		return 2;
	}
	
	@Override
	protected int getOfferwallSytleType(int position){
		// Positions 0, 4, 8 and so on are full-width rows; every other position is a half row.
		return  (position % 4 == 0) ? 0 : 1;
	}
	
	
	/**
	 * Builds a full-width row: a fullWidth by fullHeight frame with the stretched cover image and
	 * a 51dp centred play icon, and below it a bar with the title and rating taking the spare
	 * width, followed by the action button.
	 */
	private VideoOfferItemHolder createLayout(){
		VideoOfferItemHolder holder = new VideoOfferItemHolder();
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		
		FrameLayout fl = new FrameLayout(this);
		root.addView(fl, new LinearLayout.LayoutParams(fullWidth,fullHeight));
		
		ImageView coverImage = new ImageView(this);
		coverImage.setScaleType(ScaleType.FIT_XY);
		coverImage.setBackgroundColor(placeholderColor);
		fl.addView(coverImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		holder.thumb = coverImage;
		
		int playIconSize = OfferwallHelper.dpToPx(this, 51);
		ImageView playIcon = new ImageView(this);
		playIcon.setImageDrawable(OfferwallHelper.createStateDrawable(this, "play_icon.png", "play_icon_press.png"));
		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(playIconSize, playIconSize);
		lps.gravity = Gravity.CENTER;
		fl.addView(playIcon, lps);
		holder.playIcon = playIcon;
		
		LinearLayout bottomContainer = new LinearLayout(this);
		bottomContainer.setGravity(Gravity.CENTER_VERTICAL);
		bottomContainer.setOrientation(LinearLayout.HORIZONTAL);
		root.addView(bottomContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	
		LinearLayout titleContainer = new LinearLayout(this); 
		titleContainer.setOrientation(LinearLayout.HORIZONTAL);
		titleContainer.setGravity(Gravity.CENTER_VERTICAL);
		LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		containerLp.weight = 1;
		bottomContainer.addView(titleContainer, containerLp);
		
		final int padding = OfferwallHelper.dpToPx(this, 9);
		TextView titleText = new TextView(this);
		titleText.setTextSize(13.5f);
		titleText.setTextColor(Color.WHITE);
		titleText.setMaxLines(1);
		titleText.setEllipsize(TruncateAt.END);
		titleText.setPadding(padding, padding, padding, padding);
		holder.title = titleText;
		LinearLayout.LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		titleContainer.addView(holder.title, titleLp);
		
		RatingView ratingBar = new RatingView(this);
		// The rating is a fixed value and does not come from the ad.
		ratingBar.setRating(4.5f);
		holder.ratingBar = ratingBar;
		LinearLayout.LayoutParams ratingBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ratingBarLp.setMargins(ratingMargin/2, verticalMargin, ratingMargin, verticalMargin);
		titleContainer.addView(holder.ratingBar, ratingBarLp);
		
		Button downloadButton = new Button(this);
		downloadButton.setTextSize(13.5f);
		downloadButton.setTextColor(Color.WHITE);
		downloadButton.setText(OfferwallHelper.isChineseLocale()?"下载":"Download");
		downloadButton.setPadding(0, 0, 0, 0);
		downloadButton.setBackgroundDrawable(buttonBackground);
		LinearLayout.LayoutParams downloadLp = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		downloadLp.setMargins(buttonMarginHorizontal, verticalMargin, buttonMarginHorizontal, verticalMargin);
		downloadLp.gravity = Gravity.CENTER_VERTICAL;
		holder.actionButton = downloadButton;
		bottomContainer.addView(downloadButton, downloadLp);
		changeButtonSize(downloadButton);
	    
		// A full row's card container is also its root, so click handling and top padding act on
		// the whole row.
		holder.leftContainer = root;
		holder.rootView = root;
		return holder;
	}
	
	/**
	 * Builds a half row from two cards that share one holder. Each card gets zero width and weight
	 * 1 so they split the row equally, with rowGap split into the inner margins.
	 */
	private VideoOfferItemHolder buildRow() {
		final VideoOfferItemHolder holder = new VideoOfferItemHolder();
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);

		// left
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		// Left card: top margin and half the gap on its inner (right) side.
		params.setMargins(0, rowMarginTop, rowGap / 2, 0);
		params.weight = 1;
		// scaled card
		VideoOfferItemHolder left = buildCard(holder, true,halfWidth, halfHeight);
		row.addView(left.leftContainer, params);

		// right
		params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		// Right card: mirrors the left margins, with half the gap on its inner (left) side.
		params.setMargins(rowGap / 2, rowMarginTop, 0, 0);
		params.weight = 1;

		// scaled card
		VideoOfferItemHolder right = buildCard(left, false,halfWidth, halfHeight);
		row.addView(right.rightContainer, params);

		right.rootView = row;
		return right;
	}

	/**
	 * Builds one half-width card, a cover frame with a 38dp play icon above a bar with title,
	 * small rating and button. It stores the card's views in the left or right fields of the given
	 * holder and returns that same holder.
	 */
	private VideoOfferItemHolder buildCard(VideoOfferItemHolder holder, boolean left,int width, int height ) {
		
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams rootLp = new LinearLayout.LayoutParams(width, height);
		FrameLayout frameLayout = new FrameLayout(this);
		root.addView(frameLayout, rootLp);
		ImageView coverImage = new ImageView(this);
		rootLp.weight = 1;
		coverImage.setScaleType(ScaleType.FIT_XY);
		coverImage.setBackgroundColor(placeholderColor);
		frameLayout.addView(coverImage, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


		int playIconSize = OfferwallHelper.dpToPx(this, 38);
		ImageView playIcon = new ImageView(this);
		playIcon.setImageDrawable(OfferwallHelper.createStateDrawable(this, "play_icon.png", "play_icon_press.png"));
		FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(playIconSize,playIconSize);
		lps.gravity = Gravity.CENTER;
		frameLayout.addView(playIcon, lps);


		LinearLayout bottomContainer = new LinearLayout(this);
		bottomContainer.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(bottomContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		LinearLayout titleContainer = new LinearLayout(this);
		titleContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams containerLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		containerLp.weight = 1;
		bottomContainer.addView(titleContainer, containerLp);

		TextView titleText = new TextView(this);
		titleText.setTextSize(13.5f);
		titleText.setTextColor(Color.WHITE);
		titleText.setMaxLines(1);
		titleText.setEllipsize(TruncateAt.END);
		LinearLayout.LayoutParams titleLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLp.setMargins(textMargin, textMargin, textMargin, textMargin);
		titleContainer.addView(titleText, titleLp);

		RatingView ratingBar = new RatingView(this);
		ratingBar.setRating(4.5f);
		holder.ratingBar = ratingBar;
		holder.ratingBar.setSmallStyle(true);
		LinearLayout.LayoutParams ratingBarLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ratingBarLp.setMargins(textMargin, 0, 0, 0);
		ratingBarLp.weight = 1;
		titleContainer.addView(holder.ratingBar, ratingBarLp);

		Button downloadButton = new Button(this);
		downloadButton.setTextSize(13.5f);
		downloadButton.setTextColor(Color.WHITE);
		downloadButton.setText(OfferwallHelper.isChineseLocale()?"下载":"Download");
		downloadButton.setBackgroundDrawable(buttonBackground);
		downloadButton.setPadding(0, 0, 0, 0);
		LinearLayout.LayoutParams downloadLp = new LayoutParams(LayoutParams.WRAP_CONTENT, buttonHeight);
		downloadLp.setMargins(buttonMarginHorizontal, verticalMargin, buttonMarginHorizontal, verticalMargin);
		downloadLp.gravity = Gravity.CENTER_VERTICAL;
		bottomContainer.addView(downloadButton, downloadLp);
		changeButtonSize(downloadButton);

		// Only this branch decides which side of the holder the card's views belong to.
		if (left) {
			holder.thumb = coverImage;
			holder.title = titleText;
			holder.leftContainer = root;
			holder.actionButton = downloadButton;
			holder.ratingBar = ratingBar;
			holder.playIcon = playIcon;
		} else {
			holder.rightThumb = coverImage;
			holder.rightTitle = titleText;
			holder.rightActionButton = downloadButton;
			holder.rightRatingBar = ratingBar;
			holder.rightContainer = root;
			holder.rightPlayIcon = playIcon;
		}

		return holder;
	}

	/**
	 * Set on the embedded player's proxy in showVideoPlayer and cleared in closeVideoPlayer;
	 * forwards load failure, completion, close and error to the registered listener.
	 */
	private OnAppcoachAdListener endCardListener = new OnAppcoachAdListener() {

		@Override
		public void onAdLoaded(AbsAdView view) {
			
		}

		@Override
		public void onAdFailure(AbsAdView view, int error) {
			// A failed player in combine mode leaves the wall showing, in portrait.
			if(combineMode) closeVideoPlayer();
		}

		@Override
		public void onAdCompleted(AbsAdView view) {
			LogPrinter.i("Appcoach", "video offer wall onAdCompleted");
			if(combineMode) closeVideoPlayer();
			if(mAdListener!=null){
				mAdListener.onAdCompleted(view);
			}
			LogPrinter.i("Appcoach", VideoOfferWallActivity.this.getClass().getSimpleName() + " :SDK send onAdCompleted callback");
		}

		@Override
		public void onDisappear(AbsAdView view) {
			
		}

		@Override
		public void onAdClose(AbsAdView view) {
			// Closing the player ends the whole wall activity before the listener is told.
			finish();
			if(mAdListener!=null){
				mAdListener.onAdClose(view);
			}
			LogPrinter.i("Appcoach", VideoOfferWallActivity.this.getClass().getSimpleName() + " :SDK send onAdClose callback");
		}

		@Override
		public void onAdClick(AbsAdView view) {
			
		}

		@Override
		public void onAdAppeared(AbsAdView view) {
			
		}

		@Override
		public void onAdError(AbsAdView view) {
			if(mAdListener!=null){
				mAdListener.onAdError(view);
			}
			LogPrinter.i("Appcoach", VideoOfferWallActivity.this.getClass().getSimpleName() + " :SDK send onAdError callback");
		}
	};

	/**
	 * Handed to the player fragment so that its own close action removes it and restores the
	 * portrait window.
	 */
	private VideoEndcardBuilder.CloseListener closeCallback = new VideoEndcardBuilder.CloseListener() {
		@Override
		public void onClose() {
			closeVideoPlayer();
		}
	};

	/**
	 * Click type 1 (default) plays the video at itemIndex, and type 2 opens its click-through URL;
	 * container is only set for type 2.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private int itemIndex;
		private int clickType=1;
		private ViewGroup container;

		public ItemClickListener(int index) {
			itemIndex = index;
		}
		
		public ItemClickListener(int index, int type, ViewGroup container) {
			this(index);
			this.clickType = type;
			this.container = container;
		}

		@Override
		public void onClick(View v) {
			LogPrinter.i("Tag", "advisting index " + itemIndex);
			
			// Without a network neither action runs; a toast is shown, using a resource text when
			// one exists and a literal fallback otherwise.
			if (!NetworkUtils.isNetworkAvailable(VideoOfferWallActivity.this)) {
				int stringId = OfferwallHelper.getResourceId(VideoOfferWallActivity.this, "string",
						"network_unavailable_text");
				String tip = stringId == 0 ? "Check your network" : VideoOfferWallActivity.this.getResources()
						.getString(stringId);
				Toast.makeText(VideoOfferWallActivity.this, tip, Toast.LENGTH_SHORT).show();
				return;
			}
			if (clickType==1) {
				// Storage types ordered before MOJI launch a separate player activity that
				// receives the whole ad model and the start index; the others show the embedded
				// player fragment.
				if (StorageConfig.defaultStorage.ordinal() < StorageConfig.StorageType.MOJI.ordinal()) {
					Intent intent = new Intent(VideoOfferWallActivity.this, VideoPlayerActivity.class);
					intent.putExtra("index", itemIndex);
					intent.putExtra("video_ads", mVideoAds);
					intent.putExtra("endcard_direction", getIntent().getIntExtra("endcard_direction", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
					startActivity(intent);
				} else {
					showVideoPlayer(itemIndex, mVideoAds);
				}
			} else if(clickType==2 && mVideoAds!=null) {
				ArrayList<VideoAd> videoAd = mVideoAds.getVideoAd();
				// The index is range-checked against the current ad list before the URL is read.
				if(videoAd!=null && videoAd.size()>itemIndex){
					// The inherited touch-down and touch-up coordinates are joined as query
					// parameters and appended to the click-through URL.
					String extra = QueryParams.joinParams(
							"down.x=" + clkTouchDownX, "down.y="
									+ clkTouchDownY, "up.x=" + clkTouchUpX, "up.y="
									+ clkTouchUpY);
					OfferwallHelper.openOfferwall(VideoOfferWallActivity.this, container, videoAd.get(itemIndex).getVideoClickThroughUrl() + extra);
				}
			}
			
			if(mVideoAds!=null){
				LogPrinter.d("Appcoach", "jump to play activity "
						+ (mVideoAds.getVideoAd() == null ? "vedio ads is empty" : mVideoAds.getVideoAd().size()));
			} else {
				LogPrinter.i("Appcoach", "jump to play activity "
						+ (mVideoAds ));
			}
			
			
		}

	}
	
	private VideoPlayerDialogFragment mEndCardFragment;
	private boolean combineMode;
	/**
	 * Switches the window to landscape fullscreen and adds the player fragment over the whole
	 * content area with a fade. commitAllowingStateLoss lets this run even after the activity
	 * state has been saved.
	 */
	private void showVideoPlayer(int index, AbsAdModel adList) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setFullscreenFlag(true);
	
		mEndCardFragment = new VideoPlayerDialogFragment();
		mEndCardFragment.configure(this, this, mAdListener, closeCallback, false, getIntent().getIntExtra("endcard_direction", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), index, adList, -1, 10, combineMode);
		// The listener is set after configure, so player events reach endCardListener, which then
		// reports to mAdListener.
		mEndCardFragment.proxy.setAdListener(endCardListener);
		
		getSupportFragmentManager().beginTransaction().setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
				.add(android.R.id.content, mEndCardFragment).commitAllowingStateLoss();
	}

	private void closeVideoPlayer() {
		// Orientation and fullscreen are restored even when no player is present.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setFullscreenFlag(false);
		if(mEndCardFragment!=null){
			getSupportFragmentManager().beginTransaction().remove(mEndCardFragment).commitAllowingStateLoss();
			// The listener is detached so the removed player can no longer reach this activity's
			// callbacks.
			mEndCardFragment.proxy.setAdListener(null);
			mEndCardFragment = null;
			// Clearing combine mode makes later back presses close an embedded player, and stops
			// later failures from closing it.
			combineMode = false;
		}
	
	}

	/**
	 * Sets or clears only the fullscreen bit and leaves the other window flags as they were.
	 */
	private void setFullscreenFlag(boolean fullScreen) {
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (fullScreen) {
			params.flags = params.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			params.flags = params.flags & (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		window.setAttributes(params);
	}
	
	
	@Override
	protected void registerOnAppcoachAdListener(OnAppcoachAdListener listener){
		mAdListener = listener;
	}

	// outside combine mode, back closes the embedded video player if it is shown
	@Override
	public void onBackPressed(){
		// In combine mode, back leaves the activity even while the player is shown.
		if(combineMode || mEndCardFragment==null){
			super.onBackPressed();
		}else {
			closeVideoPlayer();
		}
	}
	
	@Override
	protected void loadDataSuccess(){
		LogPrinter.i("Appcoach", "video offer wall loadDataSuccess");
		if (combineMode && mEndCardFragment!=null) {
			// The player added in requestData had no ads, so it is now loaded from index 0 with
			// the full model and the install text passed in the intent.
			mEndCardFragment.proxy.loadEndcard(false, getIntent().getIntExtra("endcard_direction", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), 0, mVideoAds, -1, 10, getIntent().getStringExtra("endcard_install_text"));
		}
		if(mAdListener!=null){
			// The listener gets a null view because the wall has no ad view of its own.
			mAdListener.onAdLoaded(null);
		}
		LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdLoaded callback");
	}
	
	@Override
	protected void loadDataFail(int errorcode, String msg){
		// In combine mode a failed load removes the player that was shown while loading, before
		// the failure code is reported.
		if(combineMode) closeVideoPlayer();
		if(mAdListener!=null){
			mAdListener.onAdFailure(null, errorcode);
		}
		LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdFailure callback");
	}

	protected String getToastText(){
		int stringId = OfferwallHelper.getResourceId(this, "string", "appcoach_data_fail_tip");
		// Falls back to a localized literal when the resource id is 0.
		return stringId == 0 ? (OfferwallHelper.isChineseLocale() ? "重新加载" : "please try again!") : getResources().getString(stringId);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// While the player fragment is attached, landscape and fullscreen are applied again each
		// time the activity comes back to the front.
		if(mEndCardFragment!=null){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setFullscreenFlag(true);
		} 
	}
}
