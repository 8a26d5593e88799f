/*
 * Shows a video ad in a full-screen dialog and relays the events of its VideoPlayerLayout to a
 * VideoEventListener. loadAd passes the slot to the layout. When the layout reports that the ad
 * appeared, the video file is downloaded to its save path, which is derived from the URL if unset.
 * A close button and every dismissal of the dialog, including dismissal after a load failure, send
 * onAdClose through onDismiss.
 */
package com.jalvaren.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.download.DownloadManager;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.mopub.VideoEventListener;
import com.jalvaren.sdk.utils.FileUtils;
import com.jalvaren.sdk.utils.OfferwallHelper;

/**
 * video广告
 */
public class JalvarenV4VCAd extends Dialog implements DialogInterface.OnDismissListener{

	private VideoPlayerLayout mPlayerLayout;
	private VideoEventListener mEventListener;
	@IdRes
	private final int IMAGEVIEW_BACK_VIEW_ID = 32;
	private OnAppcoachAdListener mAdListener = new OnAppcoachAdListener() {
		@Override
		public void onAdLoaded(AbsAdView adPlacement) {
			if(mEventListener != null) mEventListener.onAdSuccess();
		}

		@Override
		public void onAdError(AbsAdView adPlacement) {

		}

		@Override
		public void onAdFailure(AbsAdView adPlacement,int errCode) {
			if(mEventListener != null) mEventListener.onAdUnavailable(errCode);
			// Dismissing here also triggers onDismiss, so the listener gets onAdClose after
			// onAdUnavailable.
			dismiss();
		}

		@Override
		public void onAdAppeared(AbsAdView adPlacement) {
			VideoAd videoAd = mPlayerLayout.getMayBePlayVideoAd();
			if(videoAd != null) {
				// A save path derived from the video URL is stored on the ad when none is set, so
				// later uses see the same file.
				if(TextUtils.isEmpty(videoAd.getSavePath())) {
					videoAd.setSavePath(FileUtils.getCacheFilePath(getContext(), videoAd.getVideoUrl()));
				}
				mDownloadManager.startDownload(videoAd.getVideoUrl(), videoAd.getSavePath());
			}
		}

		@Override
		public void onAdClick(AbsAdView adPlacement) {
			if(mEventListener != null) mEventListener.onAdClicked();
		}

		@Override
		public void onAdCompleted(AbsAdView adPlacement) {
			if(mEventListener != null) mEventListener.onAdCompleted(true);
		}

		@Override
		public void onAdClose(AbsAdView adPlacement) {
			// The listener can get onAdClose both here and from onDismiss when the dialog is later
			// closed.
			if(mEventListener != null) mEventListener.onAdClose();
		}

		@Override
		public void onDisappear(AbsAdView adPlacement) {

		}
	};

	private DownloadManager mDownloadManager;
	public JalvarenV4VCAd(Context context) {
		// The full-screen theme without a title bar lets the player cover the whole screen.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		mDownloadManager = DownloadManager.getInstance();
		setOnDismissListener(this);

		mPlayerLayout = new VideoPlayerLayout(context);
		mPlayerLayout.setOnAppcoachAdListener(mAdListener);
		mPlayerLayout.setAutoPlayVideo(true);
		mPlayerLayout.setDelayPlayVideo(true);
		mPlayerLayout.loadFullValue(true,false);
		//add close button
		ImageView closeIv = new ImageView(getContext());
		int wh = OfferwallHelper.dpToPx(getContext(),32F);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wh,wh);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		// These margins are raw pixels, not converted from dp like the button size.
		params.leftMargin = 30;
		params.topMargin = 30;
		closeIv.setId(IMAGEVIEW_BACK_VIEW_ID);
		closeIv.setBackgroundDrawable(OfferwallHelper.createStateDrawable(getContext(), "close_nomarl.png", "close_press.png"));
		closeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mPlayerLayout.addView(closeIv,params);



		setContentView(mPlayerLayout);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void loadAd(int adSlot) {
		mPlayerLayout.loadAd(adSlot, 10);
	}

	/**
	 * True once the layout holds a video ad that may be played; it does not check whether the
	 * download has finished.
	 */
	public boolean videoCanPlay() {
		return mPlayerLayout.getMayBePlayVideoAd() != null;
	}

	public void setVideoEventListener(VideoEventListener listener) {
		this.mEventListener = listener;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if(mEventListener != null) mEventListener.onAdClose();
	}
}
