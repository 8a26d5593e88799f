/*
 * Builds a full-size frame that holds a video player layout and a close button at its top left,
 * then sets that player up to show an ad end card. The root view is built once in the constructor,
 * so the player and button exist before any setter runs. The load methods apply the display
 * options, then either hand over a given ad model or ask the player to load one. Clicks on the
 * close button are reported through CloseListener.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;

final public class VideoEndcardBuilder {

	private Context context;
	private View rootView;
	@IdRes
	private final int videoLayoutId = 40;
	@IdRes
	private final int closeButtonId = 32;
	private CloseListener closeListener;
	private ImageView closeButton;
	private VideoPlayerLayout videoLayout;

	public VideoEndcardBuilder(Context context) {
		this.context = context;
		rootView = createRootView();
	}

	protected View getRootView() {
		return rootView;
	}

	private View createRootView() {

		FrameLayout rootView = new FrameLayout(context);

		videoLayout = new VideoPlayerLayout(context);
		videoLayout.setId(videoLayoutId);
		videoLayout.setShowLogo(true);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		videoLayout.setLayoutParams(layoutParams);
		videoLayout.setCallbackVideoInfo(true);

		rootView.addView(videoLayout);

		closeButton = new ImageView(context);
		int lpBtnBack = OfferwallHelper.dpToPx(context, 32.0f);
		LogPrinter.w("Appcoach", "lpBtnBack size=" + lpBtnBack);
		FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(lpBtnBack, lpBtnBack);
		closeParams.gravity = Gravity.LEFT;
		// A raw pixel margin, unlike the button size, which comes from dpToPx.
		int margin = 30;
		closeParams.leftMargin = margin;
		closeParams.topMargin = margin;
		closeButton.setId(closeButtonId);
		closeButton.setBackgroundDrawable(OfferwallHelper.createStateDrawable(
				context, "close_nomarl.png", "close_press.png"));
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The listener is read at click time, so it may be set after construction; with
				// none set, a click does nothing.
				if (closeListener != null) {
					closeListener.onClose();
				}
			}
		});
		rootView.addView(closeButton, closeParams);

		return rootView;
	}

	
	protected void loadEndcard(boolean autoJump, int layoutDirction,
			int adNo, AbsAdModel data, int location, int showType,
			String installBtnText) {
		// Same as the options form, with no delayed playback and the download line shown.
		loadEndcardWithOptions(autoJump, layoutDirction, adNo, data,
				location, showType, installBtnText, false, true);
	}

	protected void loadEndcardWithOptions(boolean autoJump,
			int layoutDirction, int adNo, AbsAdModel data, int location,
			int showType, String installBtnText, boolean isDelayPlay,
			boolean isShowDownloadLine) {
		videoLayout.setEndcardLayoutDirction(layoutDirction);
		videoLayout.loadFullValue(true, autoJump);
		videoLayout.setAutoPlayVideo(true);
		// The layout is only told to hide the line; when the line should show, no call is made.
		if (!isShowDownloadLine) {
			videoLayout.setisShowDownloadLine(false);
		}
		// A null or empty text leaves the install button text unset here.
		if (!TextUtils.isEmpty(installBtnText)) {
			videoLayout.setEndcardInstallButtonText(installBtnText);
		}
		videoLayout.setShowType(showType);
		// Handing over a model needs both a non-negative ad number and non-null data. Otherwise
		// the player fetches an ad by location and show type.
		if (adNo >= 0 && data != null) {
			videoLayout.setAdNo(adNo);
			videoLayout.setDelayPlayVideo(isDelayPlay);
			videoLayout.registerData(data);
		} else {
			videoLayout.loadAd(location, showType);
		}
	}

	protected void setCloseListener(CloseListener listener) {
		closeListener = listener;
	}

	protected void setAdListener(OnAppcoachAdListener listener) {
		videoLayout.setOnAppcoachAdListener(listener);
	}

	public void hideCloseButton(boolean hideButton) {
		if (closeButton != null) {
			// Passing false does nothing, and only showCloseButton makes the button visible again.
			// INVISIBLE keeps the button's space in the layout.
			if (hideButton) {
				closeButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void showCloseButton() {
		if (closeButton != null) {
			if (closeButton.getVisibility() != View.VISIBLE) {
				closeButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public interface CloseListener {

		void onClose();
	}
}
