/*
 * Wraps a full-size video player layout in an ad view and presents it as one ad unit. The ad model
 * and the video listener are passed on to the player, and a failed request hides the player's
 * loading state. The player's ad callbacks come back through playerListener, which sends each one
 * except onDisappear to the inherited adListener, with this view as the source, and logs it.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.view.abs.VideoAdView;

public class VideoTablePlaqueView extends VideoAdView {
	private VideoPlayerLayout playerLayout;
	
	public VideoTablePlaqueView(Context context) {
        this(context, null);
    }

	public VideoTablePlaqueView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

	public VideoTablePlaqueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        playerLayout = new VideoPlayerLayout(context);
        playerLayout.setShowType(10);
        // playerListener is a field initializer, so it is already assigned here: field initializers
        // run after super() returns and before the rest of this body.
        playerLayout.setOnAppcoachAdListener(playerListener);
        this.addView(playerLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T extends AbsAdModel> void registerData(T model) {
		// playerLayout is assigned only after super() returns, so a call that arrives before then
		// is skipped.
		if (playerLayout != null) {
			playerLayout.registerData(model);
		}
	}

	@Override
    public void onFailure(Request request, int errorCode, String errorText) {
        // The base handling runs first, then the player's loading indicator is hidden.
        super.onFailure(request, errorCode, errorText);
    	if (playerLayout != null) {
			playerLayout.hideLoading();
    	}
    }
	
	/**
	 * Each forwarding callback below ignores the player's view argument and reports this view
	 * instead. With no adListener set, only the log line is written.
	 */
	private OnAppcoachAdListener playerListener = new OnAppcoachAdListener() {

		@Override
		public void onAdLoaded(AbsAdView view) {
			// adListener is checked on each call, so a listener set or cleared later takes effect
			// from the next callback.
			if(adListener != null){
				adListener.onAdLoaded(VideoTablePlaqueView.this);
			}
			LogPrinter.i("Appcoach", VideoTablePlaqueView.this.getClass().getSimpleName() + " :SDK send onAdLoaded callback");
		}

		@Override
		public void onAdFailure(AbsAdView view, int errorCode) {
			if(adListener != null){
				adListener.onAdFailure(VideoTablePlaqueView.this, errorCode);
			}
			LogPrinter.i("Appcoach", VideoTablePlaqueView.this.getClass().getSimpleName() + " :SDK send onAdFailure callback");
		}

		@Override
		public void onAdError(AbsAdView view) {
			if(adListener != null){
				adListener.onAdError(VideoTablePlaqueView.this);
			}
			LogPrinter.i("Appcoach", VideoTablePlaqueView.this.getClass().getSimpleName() + " :SDK send onAdError callback");
			
		}

		// onDisappear is not passed on and writes no log.
		@Override
		public void onDisappear(AbsAdView view) {

		}

		@Override
		public void onAdCompleted(AbsAdView view) {
			if(adListener != null){
				adListener.onAdCompleted(VideoTablePlaqueView.this);
			}
			LogPrinter.i("Appcoach", VideoTablePlaqueView.this.getClass().getSimpleName() + " :SDK send onAdCompleted callback");
			
		}

		@Override
		public void onAdClose(AbsAdView view) {
			if(adListener != null){
				adListener.onAdClose(VideoTablePlaqueView.this);
			}
			LogPrinter.i("Appcoach", VideoTablePlaqueView.this.getClass().getSimpleName() + " :SDK send onAdClose callback");
			
		}

		@Override
		public void onAdClick(AbsAdView view) {
			if(adListener != null){
				adListener.onAdClick(VideoTablePlaqueView.this);
			}
			LogPrinter.i("Appcoach", VideoTablePlaqueView.this.getClass().getSimpleName() + " :SDK send onAdClick callback");
			
		}

		@Override
		public void onAdAppeared(AbsAdView view) {
			if(adListener != null){
				adListener.onAdAppeared(VideoTablePlaqueView.this);
			}
			LogPrinter.i("Appcoach", VideoTablePlaqueView.this.getClass().getSimpleName() + " :SDK send onAdAppeared callback");
			
		}
	};

	@Override
	public void setOnAppcoachVideoAdListener(OnAppcoachVideoAdListener videoLisener) {
		// Video callbacks go straight to the player, without the relay used for ad callbacks.
		if (playerLayout != null) {
			playerLayout.setOnAppcoachVideoAdListener(videoLisener);
		}
	}
	 
	 
}
