package com.jalvaren.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.VideoAdManager;
import com.jalvaren.sdk.logic.VideoRequest;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.image.ImageAds;
import com.jalvaren.sdk.model.video.ImpressionInfo;
import com.jalvaren.sdk.model.video.LineIconInfo;
import com.jalvaren.sdk.model.video.LineTrackingInfo;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.FileUtils;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.utils.StorageConfig;
import com.jalvaren.sdk.view.abs.AbsVideoAdView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The video playing controller.
 *
 */
public class VideoPlayerLayout extends AbsVideoAdView{

	private static final String TAG = VideoPlayerLayout.class.getSimpleName();
	/**
	 * The Context given to the constructor; used for asset drawables, the play views and the cache
	 * path of each ad.
	 */
	private Context appContext = null;
	private SurfaceView surfaceView = null;
	/**
	 * Non-null only between surfaceCreated and surfaceDestroyed; openVideo returns false while it
	 * is null.
	 */
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Null after releasePlayer; openVideo releases any previous player before creating a new one,
	 * so at most one is held.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * startCard covers the video before playback and while paused; endCard is shown after
	 * completion or a playback error.
	 */
	private ImageAdCardView startCard = null;
	private ImageAdCardView endCard = null;
	
	private ImageView muteButton = null;
	private TextView countdownText = null;
	private ProgressBar loadingBar = null;
	private ImageView playIcon;
	private ImageView playCover;

	/**
	 * Index into videoAds' list for the ad being played; playNextAd advances it and restores it
	 * when there is no next ad.
	 */
	private int adIndex = 0;
	/**
	 * Read by changeSurfaceSize and onSizeChanged: 10 keeps the view's own size, 11 scales the
	 * video to fit keeping its aspect ratio, 12 keeps the video's own size when it fits and
	 * otherwise scales it like 11.
	 */
	private int showType = 10;
	private int videoWidth = 0;
	private int videoHeight = 0;
	// -1 error, 0 idle, 1 loading, 2 ready, 3 playing, 5 complete
	private int playState = 0;
	/**
	 * Millisecond position that onPrepared seeks to before starting; it is set back to 0 once
	 * used.
	 */
	private int resumePosition = 0;
	/**
	 * Set when focus is lost while a player exists; the next focus gain clears it and calls
	 * playVideo.
	 */
	private boolean continuePlay = false;
	private boolean muted = false;
	private ProgressLineView playProgress;
	private RelativeLayout logoLayout;
	private boolean isFull = false;
	/**
	 * Together with isFull, makes completion show a 3-second countdown and schedule a delayed
	 * click on the start card.
	 */
	private boolean isJump = false;
	/**
	 * Once true, startCompleteImageTimer no longer binds image ads; nothing in this class sets it
	 * back to false.
	 */
	private boolean completeImageUpdated = false;
	private VideoAdManager requestManager = null;
	private VideoAds videoAds = null;
	private boolean autoPlay = false;
	private boolean showDownloadLine = true;
	private boolean pauseRequested;
	/**
	 * Set on completion of an ad without an end card; it makes completion call onDisappear.
	 */
	private boolean videoLayoutGone;
	private TextView emptyText;
	/**
	 * Seconds shown next by countdownRunnable; the runnable decrements it after each tick.
	 */
	private int countdown = 0;
	private boolean executeOpenClick = true;
	private boolean timeViewVisible = true;
	private TextView timeText;
	private boolean showLogo;
	private boolean forbidEndCard;
	private RelativeLayout controlLayout;
	/**
	 * True when playVideo could not open the video because the surface was missing; surfaceCreated
	 * opens the current ad and clears it.
	 */
	private boolean delayerOpenVideo;
	private PlayDurationListener durationListener;
	private boolean paused;
	/**
	 * Wall-clock time of the last videoAdListener progress callback, used to limit those callbacks
	 * to one per second.
	 */
	private long lastProgressCallbackTime;
	private boolean forbidProgressBar;
	/**
	 * One-shot: the next openVideo with a ready surface waits 500 ms and tries again, and this
	 * flag is cleared at once.
	 */
	private boolean delayPlayVideo;
	private boolean callbackVideoInfo;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the view.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Each tick shows the current count and reposts itself one second later while the count was
	 * not negative. Example: starting at 3, the ticks show 3S, 2S, 1S and 0S one second apart, and
	 * the next tick hides the text and stops.
	 */
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			if (countdown >= 0) {
				countdownText.setText(countdown + "S");
				countdownText.setVisibility(View.VISIBLE);
				uiHandler.postDelayed(this, 1000);
			} else {
				countdownText.setVisibility(View.GONE);
			}
			countdown--;
		}
	};

	/**
	 * Order matters here: tracking is reported before playNextAd changes adIndex. The finished
	 * player is released after the end-card state is chosen, unless playNextAd has already opened
	 * the next ad's player in its place, and controls are reset last.
	 */
	private OnCompletionListener completionListener = new OnCompletionListener() {

		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.i(TAG, "onCompletion: ");
			if(adListener != null){
				adListener.onAdCompleted(VideoPlayerLayout.this);
			}
			timeText.setText("0S");
			
			// adIndex has not been advanced yet, so this is still the ad that just finished.
			final VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
			if(mayBePlayVideoAd != null){
				// The play-state broadcast with the ad's play address is sent only when the
				// default storage type's ordinal is below MOJI's and setCallbackVideoInfo(true)
				// was called.
				if(StorageConfig.defaultStorage.ordinal() < StorageConfig.StorageType.MOJI.ordinal()) {
					if (callbackVideoInfo) {
						Intent intent = new Intent();
						intent.setAction("com.jalvaren.sdk.vedio.play.state");
						intent.putExtra("play_state", 10003);
						intent.putExtra("url", mayBePlayVideoAd.getPlayAddress());
						getContext().sendBroadcast(intent);
					}
				}
				// Only the first "complete" entry is considered; its reported flag stops a
				// repeated completion of the same ad from sending it again.
				ArrayList<LineTrackingInfo> lineTracking = mayBePlayVideoAd.getLineTracking();
				for (int i = 0; i < lineTracking.size(); i++) {
					String eventName = lineTracking.get(i).getEvent();
					if (!TextUtils.isEmpty(eventName)) {
						if(eventName.equalsIgnoreCase("complete")){
							LineTrackingInfo info = lineTracking.get(i);
							if(!info.isReported()){
								requestManager.reportImpressionEvent(info.getUrl());
								info.setReported(true);
								LogPrinter.i("Appcoach", "Report video tracking Completed, tracking Url : " + lineTracking.get(i).getUrl());
							}
							break;
						}
					}
				}
				// When another ad exists, playNextAd opens it at once, and openVideo then releases
				// mp and replaces mediaPlayer.
				playNextAd();
				if(mayBePlayVideoAd.isEndCard()){
					if(forbidEndCard){
						playIcon.setVisibility(View.VISIBLE);
						playCover.setVisibility(View.VISIBLE);
						startCard.hideAdInfo();
					} else{
						endCard.revealAdInfo();
						// This calls getMayBePlayVideoAd again, so when playNextAd advanced it
						// reads the next ad's redirect target rather than the finished ad's. For
						// "mobileweb" the end card stays INVISIBLE, which keeps its layout space.
						if("mobileweb".equals(getMayBePlayVideoAd().getRedirectedTo())){
							endCard.setVisibility(View.INVISIBLE);
						} else{
							endCard.setVisibility(View.VISIBLE);
						}
						if(showLogo){
							logoLayout.setVisibility(View.VISIBLE);
						}
					}
				} else{
					// An ad without an end card leaves nothing to show afterwards, so onDisappear
					// is raised below.
					videoLayoutGone = true;
				}
			}
			LogPrinter.i(TAG, "onCompletion");
			// Only the player that is still current is released here; if the next ad was opened,
			// openVideo has already released mp.
			if(mediaPlayer == mp){
				playState = 5;
				releasePlayer();
			}
			LogPrinter.i(TAG,"**** onCompletion mIsFull="+isFull+",mIsJump="+isJump);
			// In full-screen jump mode the text shows "3S" at once, and the runnable then counts
			// down while the start card performs its delayed click.
			if (isFull && isJump) {
				countdownText.setText("3S");
				countdownText.setVisibility(View.VISIBLE);
				uiHandler.postDelayed(countdownRunnable, 1000);
				countdown = 3;
				startCard.performDelayedClick(3);
			}
			// Stops the progress loop so no message 3 remains pending for the finished player.
			messageHandler.removeMessages(3);
			resetControls();
			if(durationListener != null){
				durationListener.onPlayDurationChanged(0);
			}
			LogPrinter.i(TAG, "isGoneVideoLayout = " + videoLayoutGone);
			// adListener is null-checked here, but the onAdCompleted call above is made only when
			// it is non-null as well.
			if(videoLayoutGone && adListener != null){
				adListener.onDisappear(VideoPlayerLayout.this);
			}
		}
	};
	/**
	 * Hides the control bar and returns the progress line to 0 of 100, so an ad being opened or
	 * just finished never shows the previous ad's time.
	 */
	private void resetControls() {
		controlLayout.setVisibility(View.GONE);
		playProgress.setProgress(0);
		playProgress.setMax(100);
		timeText.setText("");
	}

	/**
	 * Does nothing when isFull is true, so emptyText stays null until a non-full call creates it.
	 * The view is created once and centered; later calls only make it visible again.
	 */
	private void showEmptyView() {
		if (!isFull) {
			if (emptyText == null) {
				emptyText = new TextView(getContext());
				emptyText.setTextColor(Color.rgb(137, 137, 137));
				emptyText.setTextSize(16F);
				// The text comes from the string resource when getResourceId finds it (non-zero
				// id) and otherwise from the built-in English message.
				int textId = OfferwallHelper.getResourceId(getContext(), "string", "appcoach_offerwall_empty_txt");
				if (textId != 0) {
					emptyText.setText(getResources().getString(textId));
				} else {
					emptyText.setText("No data, please try later!");
				}
				FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
				addView(emptyText, emptyParams);
			} else {
				emptyText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The listed codes, including the raw 260, replace the video with the image cards or the empty
	 * text, release the player and notify onAdError; any other code only records state -1 and
	 * stops the progress loop. Returning true tells MediaPlayer the error was handled, so it does
	 * not go on to call the completion listener.
	 */
	private OnErrorListener errorListener = new OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			playState = -1;
			LogPrinter.i(TAG, "onError, error code " + what + "---extra " + extra);
			switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			// openVideo also calls this listener directly with MEDIA_ERROR_UNKNOWN when setting
			// the data source fails, so that path gets the same fallback.
			case 260:
				
				// Show the image ad in place of the video
				if (startCard != null) {
					if(forbidEndCard){
						playIcon.setVisibility(View.VISIBLE);
						playCover.setVisibility(View.VISIBLE);
						startCard.hideAdInfo();
					} else{
						// Builds the end card from the current ad's "complete" icon, its app icon,
						// rating, title and description before revealing it.
						bindImageAds(true, false);
						endCard.revealAdInfo();
						endCard.setVisibility(View.VISIBLE);
						if(showLogo){
							logoLayout.setVisibility(View.VISIBLE);
						}
					}
					
					resetControls();
				} else {
				    // Without a start card, clicking the empty text hides it and tries playVideo
				    // again.
				    showEmptyView();
                    emptyText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            emptyText.setVisibility(View.GONE);
                            playVideo();
                        }
                    });
                }
				// releasePlayer sets playState to 0 when a player exists, so the -1 above does not
				// last past this point.
				releasePlayer();
				if(adListener != null){
					adListener.onAdError(VideoPlayerLayout.this);
				}
				break;
			default:
				break;

			}
			messageHandler.removeMessages(3);
			return true;
		}
	};
	private OnPreparedListener preparedListener = new OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
            // Starts the progress loop; updateProgress always posts the next message 3 before
            // anything else.
            updateProgress();
			playState = 2;
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			// seekTo acts only when isPlayerValid, which holds now that playState is 2.
			if (resumePosition != 0) {
				seekTo(resumePosition);
				resumePosition = 0;
			}
			LogPrinter.i(TAG, "onPrepared Height=" + videoHeight + ",Width=" + videoWidth);
			startPlayback();
			
			final VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
			if(mayBePlayVideoAd != null){
				// When the decoder reports a zero width or height, the "start" entry is sent
				// without checking or setting its reported flag, so each prepare of the ad sends
				// it; otherwise it is sent once per entry.
				if (videoWidth == 0 || videoHeight == 0) {
					ArrayList<LineTrackingInfo> lineTracking = mayBePlayVideoAd.getLineTracking();
					for (int i = 0; i < lineTracking.size(); i++) {
						String eventName = lineTracking.get(i).getEvent();
						if(!TextUtils.isEmpty(eventName)){
							if(eventName.equalsIgnoreCase("start")){
								requestManager.reportImpressionEvent(lineTracking.get(i).getUrl());
								LogPrinter.i("Appcoach", "event name = " + eventName + " --- video tracking = " + lineTracking.get(i).getUrl());
								break;
							}
						}
					}
				} else{
					ArrayList<LineTrackingInfo> lineTracking = mayBePlayVideoAd.getLineTracking();
					for (int i = 0; i < lineTracking.size(); i++) {
						String eventName = lineTracking.get(i).getEvent();
						if(!TextUtils.isEmpty(eventName)){
							if(eventName.equalsIgnoreCase("start")){
								LineTrackingInfo info = lineTracking.get(i);
								if(!info.isReported()){
									requestManager.reportImpressionEvent(info.getUrl());
									info.setReported(true);
									LogPrinter.i("Appcoach", "Report video tracking Start, tracking Url : " + lineTracking.get(i).getUrl());
								}
								break;
							}
						}
					}
				}
			}
			// Only the first impression entry is reported, and its reported flag keeps it to once
			// per ad.
			if(mayBePlayVideoAd.getImpression() != null && mayBePlayVideoAd.getImpression().size() > 0){
				ImpressionInfo info = mayBePlayVideoAd.getImpression().get(0);
				if(info != null){
					if(!info.isReported()){
						requestManager.reportImpressionEvent(info.getUrl());
						info.setReported(true);
						LogPrinter.i("Appcoach", "Report video tracking Impression Event, tracking url : " + info.getUrl());
					}
				}
			}
			
			// Bind the image ads shortly after playback starts
			startCompleteImageTimer();

			// The progress line counts tenths of a second, matching updateProgress's currentTime /
			// 100. Example: a 30000 ms video gives a maximum of 300.
			playProgress.setMax(mediaPlayer.getDuration()/100);
			controlLayout.setVisibility(View.VISIBLE);
			playIcon.setVisibility(View.GONE);
			playCover.setVisibility(View.GONE);
		}

	};
	/**
	 * Does nothing; surface sizing uses the width and height from the ad data in
	 * changeSurfaceSize, not the decoded size.
	 */
	private OnVideoSizeChangedListener videoSizeListener = new OnVideoSizeChangedListener() {

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		}

	};
	/**
	 * Buffering start shows the spinner, and buffering end hides it and calls updateProgress,
	 * which starts one more message-3 chain.
	 */
	private OnInfoListener infoListener = new OnInfoListener() {

		@Override
		public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
			switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				setProgressBarVisibility(true);
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				setProgressBarVisibility(false);
				updateProgress();
				break;
			}
			return true;
		}
	};
	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Only the holder reference is dropped; the player is not released here, and a later
			// openVideo returns false until a new surface exists.
			surfaceHolder = null;
			LogPrinter.i(TAG, "#################  surface destroyed");
		}
		
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			LogPrinter.i(TAG, "surface create mDelayerOpenVideo " + delayerOpenVideo);
			// Completes an open that playVideo had to defer because the surface did not exist yet.
			if (delayerOpenVideo) {
				VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
				if (mayBePlayVideoAd != null) {
					openVideo(mayBePlayVideoAd.getPlayAddress());
				}
				delayerOpenVideo = false;
			}
			LogPrinter.i(TAG, "#################  surface created Height=" + surfaceView.getHeight() + ",Width=" + surfaceView.getWidth());
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
		    int height) {
			LogPrinter.i(TAG, "#################  surfaceChanged");
		}
		
	};

	/**
	 * Fixed ids for the child views; timeTextId is the anchor for the progress line's
	 * RelativeLayout.BELOW rule.
	 */
	@IdRes private final int surfaceViewId = 30;
	@IdRes private final int timeTextId = 100;
	@IdRes private final int startCardId = 31;
	@IdRes private final int muteButtonId = 33;
	@IdRes private final int countdownId = 32;
	@IdRes private final int loadingBarId = 34;
	/**
	 * Message 0 is a load failure that shows the empty text with a retry click, 1 resizes the
	 * surface for the current ad, and 3 is one progress tick.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (loadingBar != null) {
						setProgressBarVisibility(false);
					}
					showEmptyView();
					if (msg.obj != null) {
						if (msg.obj instanceof VideoRequest) {
							if (emptyText != null) {
								final VideoRequest request = (VideoRequest) msg.obj;
								emptyText.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View view) {
										// Setting autoPlay makes registerData start playback as
										// soon as the retried request delivers data.
										autoPlay = true;
										emptyText.setVisibility(View.GONE);
										setProgressBarVisibility(true);
										requestManager.requestVideo(request);
									}
								});
							}
						}
					}
					break;

				case 1:
					// Sent by playVideo, so the resize runs on a later pass of the message loop
					// instead of inside the call.
					VideoAd newData = getMayBePlayVideoAd();
					if(newData != null){
						changeSurfaceSize(showType, newData.getVideoWidth(), newData.getVideoHeight());
					}
					break;
	
				case 3: // update progress
					updateProgress();
					break;
			}

		}
	};

	/**
	 * Children are added in drawing order, so later ones lie on top: surface, start card, end
	 * card, logo bar, mute button, countdown, spinner, an empty LinearLayout, play icon, play
	 * cover and control bar. The constructor must create startCard, endCard, surfaceView,
	 * muteButton, countdownText and loadingBar before this runs.
	 */
	protected void initView(){ 
		//SurfaceView
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		surfaceView.setId(surfaceViewId);
		surfaceView.setOnClickListener(new OnClickListener() {
		    
		    @Override
		    public void onClick(View v) {
		    	VideoAd videoAd = getMayBePlayVideoAd();
		    	// A click on the video reports the click tracking URL and opens the click-through
		    	// URL only when executeOpenClick is set and a current ad exists.
		    	if(executeOpenClick && videoAd != null){
		    		requestManager.reportImpressionEvent(videoAd.getVideoClickTrackingUrl());
		    		// The downX, downY, upX and upY values are joined into query parameters and
		    		// appended to the click-through URL.
		    		String params = QueryParams.joinParams("down.x=" + downX, "down.y="+downY, "up.x=" + upX, "up.y="+upY);
		    		LogPrinter.i("Appcoach", "Report video tracking VideoClick, tracking Url : " + videoAd.getVideoClickTrackingUrl());
		    		OfferwallHelper.openOfferwall(getContext(), VideoPlayerLayout.this, videoAd.getVideoClickThroughUrl()+params, videoAd.getTransactionId());
		    		notifyAdClick();
		    	}
		    }
		});
		addView(surfaceView, lp);
		// Places the video surface above any regular SurfaceView of the window but still behind
		// the window's own views, so the overlays stay visible.
		surfaceView.setZOrderMediaOverlay(true);
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(surfaceCallback);
		holder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
		
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		startCard.setId(startCardId);
		startCard.setLayoutParams(lp);
		startCard.setUseCardBackground(false);
		startCard.setType(ImageAdCardView.CardType.START);
		addView(startCard);
		
		// endCard is added with the same LayoutParams object given to startCard, so until
		// onSizeChanged gives startCard fresh params, changes made through
		// startCard.getLayoutParams also size endCard.
		endCard.setVisibility(View.GONE);
		endCard.setUseCardBackground(false);
		endCard.setType(ImageAdCardView.CardType.END);
		addView(endCard, lp);
		
		// A 26 dp white bar at the top with the centered logo; it is shown with the end card only
		// when showLogo is set.
		int logoHeight = OfferwallHelper.dpToPx(getContext(), 26);
		logoLayout = new RelativeLayout(getContext());
		logoLayout.setBackgroundColor(Color.WHITE);
		logoLayout.setVisibility(View.GONE);
		addView(logoLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, logoHeight));
		
		ImageView logoView = new ImageView(getContext());
		RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(OfferwallHelper.dpToPx(getContext(), 65), OfferwallHelper.dpToPx(getContext(), 22));
		logoLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		logoView.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(appContext, "appcoach_logo.png"));
		logoLayout.addView(logoView, logoLp);
		
		int buttonSize = OfferwallHelper.dpToPx(appContext, 32);
		LogPrinter.w(TAG, "lpBtnBack size=" + buttonSize);
		// This one LayoutParams object is used by both the mute button and the countdown text, so
		// both sit 32 dp square in the top-right corner with 30 px margins.
		lp = new FrameLayout.LayoutParams(buttonSize, buttonSize);
		lp.gravity = Gravity.RIGHT;
		lp.rightMargin=30;
		lp.topMargin=30;
		
		muteButton.setId(muteButtonId);
		muteButton.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(appContext, "open_voice_normal.png"));
		muteButton.setVisibility(View.GONE);
		muteButton.setLayoutParams(lp);
		
		muteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setMute(!muted);
			}
		});
		addView(muteButton);
		
		int textSize = OfferwallHelper.dpToPx(appContext, 18);
		countdownText.setId(countdownId);
		countdownText.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(appContext, "time_bg.png"));
		countdownText.setTextColor(Color.rgb(255, 255, 255));
		countdownText.setGravity(Gravity.CENTER);
		countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		countdownText.setVisibility(View.GONE);
		countdownText.setLayoutParams(lp);
		addView(countdownText);
		
		//loadingBar
		int width = OfferwallHelper.dpToPx(appContext, 30);
		lp = new FrameLayout.LayoutParams(width, width);
		lp.gravity = Gravity.BOTTOM|Gravity.LEFT;
		lp.leftMargin = OfferwallHelper.dpToPx(getContext(), 12);
		lp.bottomMargin = OfferwallHelper.dpToPx(getContext(), 12);
		loadingBar.setId(loadingBarId);
		loadingBar.setLayoutParams(lp);
		addView(loadingBar);
		
		int playSize = OfferwallHelper.dpToPx(getContext(), 64);
		playIcon = new ImageView(appContext);
		lp = new FrameLayout.LayoutParams(playSize, playSize);
		lp.gravity = Gravity.CENTER;
		playIcon.setVisibility(View.GONE);
		playIcon.setImageDrawable(OfferwallHelper.createStateDrawable(getContext(), "play_icon.png", "play_icon_press.png"));
		playIcon.setOnClickListener(new PlayClickListener());
		// This LinearLayout's bottom-left params object is reused below for controlLayout.
		LinearLayout ll = new LinearLayout(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM|Gravity.LEFT;
		addView(ll, params);
		
		addView(playIcon, lp);
		
		// A full-size click target shown together with playIcon; both start playback through
		// PlayClickListener.
		playCover = new ImageView(appContext);
		lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.gravity = Gravity.CENTER;
		playCover.setOnClickListener(new PlayClickListener());
		addView(playCover, lp);
		
		int margin = OfferwallHelper.dpToPx(getContext(), 6);
		
		controlLayout = new RelativeLayout(getContext());
		controlLayout.setVisibility(View.GONE);
		// Zeroes the margins of the object the LinearLayout also uses, then gives the same object
		// to the control bar.
		params.setMargins(0, 0, 0, 0);
		addView(controlLayout, params);
		
		timeText = new TextView(getContext());
		timeText.setId(timeTextId);
		timeText.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(appContext, "time_bg.png"));
		timeText.setTextColor(Color.rgb(255, 255, 255));
		timeText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams timeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		
		timeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		timeParam.setMargins(0, margin, margin * 2, margin);
		controlLayout.addView(timeText, timeParam);
		
		playProgress = new ProgressLineView(getContext());
		playProgress.setHorizontalScrollBarEnabled(true);
		RelativeLayout.LayoutParams seekParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
		// Keeps the progress line directly under the remaining-time text inside the control bar.
		seekParams.addRule(RelativeLayout.BELOW, timeTextId);
		seekParams.setMargins(0, 0, 0, 0);
		controlLayout.addView(playProgress, seekParams);
	}
	
	public VideoPlayerLayout(Context context) {
		this(context, null);
	}

	public VideoPlayerLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The child views and the shared VideoAdManager are created before initView, which configures
	 * and adds those same objects.
	 */
	public VideoPlayerLayout(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		LogPrinter.i(TAG, "FFFF q VideoPlyaerLayout 3");
		this.appContext = context;
		muted = false;
		setBackgroundColor(Color.BLACK);
		startCard = new ImageAdCardView(context, true);
		endCard = new ImageAdCardView(context, false);
		surfaceView = new SurfaceView(context);
		muteButton = new ImageView(context);
		countdownText = new TextView(context);
		loadingBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		
		requestManager = VideoAdManager.getInstance(context);
		initView();
	}
	
	public void loadFullValue(boolean isFullScreen, boolean isJump) {
		this.isFull = isFullScreen;
		this.isJump = isJump;
	}
	
	protected void setShowType(int showType) {
		this.showType = showType;
	}
	
	/**
	 * Sets showType before the base class's loadAd(adSlot), so sizing uses it once data arrives.
	 */
	public Request loadAd(int adSlot, int showType) {
		this.showType = showType;
		return loadAd(adSlot);
	}
	
	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();
	}
	
	/**
	 * Returns false only when the path or the surface holder is missing or setting the data source
	 * throws; when playback is deferred by delayPlayVideo it returns true. On success the player
	 * is prepared asynchronously and preparedListener continues the flow.
	 */
	private boolean openVideo(final String videoPath) {
		
		boolean result = true;
		if (videoPath != null && surfaceHolder != null) {
			// The retry runs openVideo again with the same path, so it still requires a surface at
			// that time.
			if(delayPlayVideo){
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						openVideo(videoPath);
					}
				}, 500);
				delayPlayVideo = false;
			}else{
				LogPrinter.i(TAG, "openVideo begin url=" + videoPath);
				Context context = getContext();
				// Broadcasts the pause command of Android's music service intent before taking
				// over audio.
				Intent commandIntent = new Intent("com.android.music.musicservicecommand");
				commandIntent.putExtra("command", "pause");
				context.sendBroadcast(commandIntent);
				// Releasing first keeps at most one player alive and stops the old progress loop.
				releasePlayer();
				try {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(preparedListener);
					mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setOnErrorListener(errorListener);
					mediaPlayer.setOnInfoListener(infoListener);
					mediaPlayer.setDataSource(videoPath);
					mediaPlayer.setDisplay(surfaceHolder);
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setScreenOnWhilePlaying(true);
					mediaPlayer.prepareAsync();
					// keep the state of volume
					if (muted) {
						setMute(muted);
		            }        
		        	playState = 1;
		        	resetControls();
		        } catch (IOException ex) {
		        	LogPrinter.w(TAG, "Unable to open content: " + videoPath, ex);
		        	playState = -1;
		        	errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
					result = false;
		        } catch (IllegalArgumentException ex) {
		        	LogPrinter.w(TAG, "Unable to open content: " + videoPath, ex);
		        	playState = -1;
		        	errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		        	result = false;
		        }
			}
			
		} else {
			LogPrinter.i(TAG, "The surface view don't prepar " + videoPath);
			result = false;
		} 
		return result;
	}
	
	private void seekTo(int position){
		if(isPlayerValid()){
			mediaPlayer.seekTo(position);
		}
	}
	
	/**
	 * True only for states other than error, idle and loading, that is ready, playing or complete,
	 * and only while a player exists.
	 */
	private boolean isPlayerValid() {
		
		return (mediaPlayer != null) && (playState != -1) && (playState != 0) && (playState != 1);
	}

	/**
	 * Resizes the surface from the ad data's width and height, then hides both cards and the
	 * spinner and starts the player. The mute button appears only when the time view is enabled.
	 */
	private void startPlayback() {
		VideoAd newData = getMayBePlayVideoAd();
		if(newData != null){
			changeSurfaceSize(showType, newData.getVideoWidth(), newData.getVideoHeight());
		}
		
		LogPrinter.i(TAG, "mPlayer.start begin");
		if(isPlayerValid())
		{
			startCard.setVisibility(View.GONE);
			endCard.setVisibility(View.GONE);
			setProgressBarVisibility(false);
			if(timeViewVisible){
				muteButton.setVisibility(View.VISIBLE);
			}
			LogPrinter.i(TAG, "mPlayer.start");
			mediaPlayer.start();
			playState = 3;
		}
	}

	/**
	 * Clears the time text and hides the start card info even when there is no player; the
	 * reset-then-release steps run only for an existing player.
	 */
	private void releasePlayer()
	{
		pauseRequested = false;
		if(mediaPlayer != null)
		{
			LogPrinter.i(TAG, "$$$$$$$$$&&&&&&&&&&######## release");
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer.setOnErrorListener(null);
			mediaPlayer = null;
			setProgressBarVisibility(false);
			muteButton.setVisibility(View.GONE);
			playState = 0;
			messageHandler.removeMessages(3);
		}
		timeText.setText("");
		startCard.hideAdInfo();
	}
	
	/**
	 * Computes the display size from showType and applies it to the start card and the surface's
	 * fixed size. A non-positive video width or height keeps the view's own size, and a zero
	 * result, as before layout, changes nothing.
	 */
	private void changeSurfaceSize(int showType, int width, int height){
		
		int originalWidth = getWidth();
		int originalHeight = getHeight();
		int showWidth = originalWidth;
		int showheight = originalHeight;
		LogPrinter.i(TAG, "changeSurfaceSize showType = " + showType + "--videoWidth = " + width + "--videoHeight = " + height);
		if (width > 0 && height > 0) {
			switch (showType) {
			case 10:
				
				break;
				
			// Fits the whole video inside the view. Example: view 1080x600 and video 1280x720 give
			// ratios 0.84 and 0.83; the height ratio is smaller, so the height stays 600 and the
			// width becomes 1280*600/720 = 1066.
			case 11:
				float wRatio = (float) originalWidth /(float) width;
				float hRatio = (float) originalHeight / (float) height;
				if(wRatio < hRatio){
					int newHeight = (int) ((float)(height * originalWidth) / width);
					showWidth = originalWidth;
					showheight = newHeight;
				} else{
					int newWidth = (int) ((float)(width * originalHeight) / height);
					showWidth = newWidth;
					showheight = originalHeight;
				}
				break;
				
			// Example: a 640x360 video in a 1080x600 view fits and keeps 640x360; a larger video
			// is scaled as in case 11.
			case 12:
				if (originalWidth >= width && originalHeight >= height) {
					// the video fits, keep its own size
					showWidth = width;
					showheight = height;
				} else {
					float wRatio1 = (float) originalWidth / (float) width;
					float hRatio2 = (float) originalHeight / (float) height;
					if (wRatio1 < hRatio2) {
						showheight = (int) ((float) (height * originalWidth) / width);
						showWidth = originalWidth;
					} else {
						showWidth = (int) ((float) (width * originalHeight) / height);
						showheight = originalHeight;
					}
				}
				break;

			default:
				showWidth = originalWidth;
				showheight = originalHeight;
				break;
			}

		}
		
		LogPrinter.i(TAG, "changeSurfaceSize showWidth=" + showWidth + ",showheight=" + showheight);
		if (showWidth == 0 || showheight == 0) {
		} else {
			FrameLayout.LayoutParams startParams = (FrameLayout.LayoutParams) startCard.getLayoutParams();
			startParams.width = showWidth;
			startParams.height = showheight;
			startParams.gravity = Gravity.CENTER;
			startCard.setLayoutParams(startParams);
			
			SurfaceHolder holder = surfaceView.getHolder();
			holder.setFixedSize(showWidth, showheight);
			
		}

	}
	/**
	 * The progress loop is stopped after every focus change, whether focus was gained or lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		handleWindowFocus(hasWindowFocus);
		messageHandler.removeMessages(3);
	}

	/**
	 * On focus loss the current position is saved when a player exists and either it is playing or
	 * ads are loaded; the player is then released and the countdown cancelled. On focus gain a
	 * saved state restarts playback.
	 */
	private void handleWindowFocus(boolean hasWindowFocus) {
		if(hasWindowFocus){
			LogPrinter.i(TAG, "##### dispatchWindowFocusChanged 1, mContinuePlay = " + continuePlay);
			if(continuePlay){
				// continuePlay is cleared before playVideo, so playVideo keeps the saved
				// resumePosition instead of replacing it with the ad's skip offset.
				continuePlay = false;
				VideoAd newData = getMayBePlayVideoAd();
				if(newData != null){
					playVideo();
				}
			}
		} else{
			LogPrinter.i(TAG, "##### dispatchWindowFocusChanged 2, isplaying = " + isPlaying() );
			if((isPlaying() || videoAds != null) && mediaPlayer != null){
				resumePosition = mediaPlayer.getCurrentPosition();
				continuePlay = true;
			}
			releasePlayer();
			uiHandler.removeCallbacks(countdownRunnable);
			countdown = 0;
			countdownText.setVisibility(View.GONE);
		}	
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		LogPrinter.i(TAG, "############## onAttachedToWindow");
	}
	/**
	 * Detaching releases the player and reports onAdClose to the listener.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releasePlayer();
		LogPrinter.i("Appcoach", "############## onDetachedFromWindow");
		if(adListener != null){
			adListener.onAdClose(this);
		}
	}

	protected boolean isPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		} else {
			return false;
		}
	}

	/**
	 * mediaPlayer must be non-null here. The muted flag is kept so that openVideo applies it to
	 * each new player.
	 */
	public void setMute(boolean mute){
		if(mute){
			mediaPlayer.setVolume(0, 0);
			muteButton.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(appContext, "mute_normal.png"));
		} else{
			mediaPlayer.setVolume(1, 1);
			muteButton.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(appContext, "open_voice_normal.png"));
		}
		
		muted = mute;
	}

    /**
     * Each call posts one message 3, whose handling calls this again, so one chain ticks every 100
     * ms until removeMessages(3). Extra calls, such as from buffering end, start further chains.
     */
    private void updateProgress() {
    	messageHandler.sendEmptyMessageDelayed(3, 100);
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			return;
		}

        int totalTime = mediaPlayer.getDuration();
        int currentTime = mediaPlayer.getCurrentPosition();

        // Skips the first second of playback and any position past the duration.
        if(totalTime < currentTime || (currentTime / 1000) <= 0){
        	return;
        }
        
        // Example: duration 30000 ms and position 7500 ms give ceil(22.5) = 23 seconds left and
        // progress 75 of 300.
        int leftSeconds = (int) Math.ceil((totalTime - currentTime) / 1000F); 
        playProgress.setProgress(currentTime / 100);
        
		if(timeViewVisible){
			if(timeText.getVisibility() != View.VISIBLE){
				timeText.setVisibility(View.VISIBLE);
			}
			timeText.setText(leftSeconds + "S");
		}
		
		if(durationListener != null){
			durationListener.onPlayDurationChanged(leftSeconds);
		}
		
		long currentTimeMillis = System.currentTimeMillis();
		// Limits the videoAdListener callback to one per 1000 ms of wall-clock time, whatever the
		// tick rate.
		if(videoAdListener != null && (currentTimeMillis - lastProgressCallbackTime) >= 1000){
			videoAdListener.onVideoPlayCallback(totalTime, currentTime);
			lastProgressCallbackTime = currentTimeMillis;
		}
		
		// Each quartile matches inside a window from 100 ms before to 100 ms after it. Example:
		// for 30000 ms the windows are around 7500, 15000 and 22500 ms.
		float firstQuartile = totalTime / 4F;
		float midpoint = totalTime / 2F;
		float thirdQuartile = totalTime / 4F * 3;
		if(currentTime > firstQuartile - 100 && currentTime < firstQuartile + 100){
			reportProgressEvent("firstQuartile");
		}else if(currentTime > midpoint - 100 && currentTime < midpoint + 100){
			reportProgressEvent("midpoint");
		}else if(currentTime > thirdQuartile - 100 && currentTime < thirdQuartile + 100){
			reportProgressEvent("thirdQuartile");
		}
    }

	/**
	 * Reports the first unreported tracking entry whose event matches, ignoring case, and marks it
	 * so later ticks in the same window send nothing.
	 */
	private void reportProgressEvent(String eventName) {
		VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
		ArrayList<LineTrackingInfo> lineTracking = mayBePlayVideoAd.getLineTracking();
		for (int i = 0; i < lineTracking.size(); i++) {
			LineTrackingInfo info = lineTracking.get(i);
			if(!info.isReported() && info.getEvent() != null) {
				if(info.getEvent().equalsIgnoreCase(eventName)){
					requestManager.reportImpressionEvent(info.getUrl());
					info.setReported(true);
					LogPrinter.i("Appcoach", "Report video tracking " + eventName + ", tracking Url : " + lineTracking.get(i).getUrl());
					break;
				}
			}
		}
	}

	/**
	 * The task runs once, 2 s after prepare, on the Timer's own background thread, and then
	 * cancels the Timer so its thread ends. completeImageUpdated is never reset, so image ads are
	 * bound by this path only once per layout.
	 */
	protected void startCompleteImageTimer(){
		LogPrinter.i(TAG, "**** autoUpdateCompleteImage task");
		final Timer timer = new Timer();
		TimerTask task = new TimerTask(){
	        @Override
	        public void run() {
	        	LogPrinter.i(TAG,"**** autoUpdateCompleteImage run");
	        	if(!completeImageUpdated){
	        		final VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
	        		// An ad with an end card gets its end card built from the "complete" icon;
	        		// otherwise the "complete" icon is bound to the start card.
	        		if(mayBePlayVideoAd != null && mayBePlayVideoAd.isEndCard()){
	        			bindImageAds(true, false);
	        		} else {
	        			bindImageAds(false, false);
	        		}
	        		completeImageUpdated = true;
	        	}
	        	timer.cancel();
	        }
	    };
	    timer.schedule(task, 2000);
	}

	/**
	 * videoAds must be non-null. With isComplete the end card gets the last "complete" icon plus
	 * app icon, rating, title and description; otherwise the start card gets the first "start"
	 * icon (when isStart) or the first "complete" icon. An empty ad list shows the empty text
	 * instead.
	 */
	protected void bindImageAds(boolean isComplete, boolean isStart) {
		// If it is a close or complete, we need to bind the end image
		if (videoAds.getVideoAd() != null && videoAds.getVideoAd().size() > 0) {

			ImageAd newImageAd = null;
			final VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
			ImageAds ads = null;
			if(mayBePlayVideoAd != null){
				if(!isComplete){
					newImageAd = new ImageAd();
					ArrayList<LineIconInfo> lineIcon = mayBePlayVideoAd.getLineIcon();
					for (int i = 0; i < lineIcon.size(); i++) {
						LineIconInfo info = lineIcon.get(i);
						if(isStart){
						    if ( info.getOffset() != null && info.getOffset().equalsIgnoreCase("start") ) {    
								newImageAd.imageUrl = info.getResourceUrl();
								newImageAd.clickUrl = info.getClickThroughUrl();
								newImageAd.videoClickUrl = info.getClickTrackingUrl();
								newImageAd.trackingUrl = info.getIconVieweTracking();
			        			break;
			        		}
						} else{
							if ( info.getOffset() != null && info.getOffset().equalsIgnoreCase("complete")) {
								newImageAd.imageUrl = info.getResourceUrl();
								newImageAd.clickUrl = info.getClickThroughUrl();
								newImageAd.videoClickUrl = info.getClickTrackingUrl();
								newImageAd.trackingUrl = info.getIconVieweTracking();
								break;
							}
						}
					}
					// Only the start binding carries the ad's first impression URL.
					if(isStart && mayBePlayVideoAd.getImpression().size() > 0){
						newImageAd.impTrackingUrl = mayBePlayVideoAd.getImpression().get(0).getUrl();
					}
				} else{
				    newImageAd = new ImageAd();
	                ArrayList<LineIconInfo> lineIcon = mayBePlayVideoAd.getLineIcon();
	                // This loop has no break, so when several entries match, the last "complete"
	                // image and the last "appicon" resource win.
	                for (int i = 0; i < lineIcon.size(); i++) {
	                    LineIconInfo info = lineIcon.get(i);
                        if ( info.getOffset() != null && info.getOffset().equalsIgnoreCase("complete")) {
                            newImageAd.imageUrl = info.getResourceUrl();
                            newImageAd.clickUrl = info.getClickThroughUrl();
                            newImageAd.videoClickUrl = info.getClickTrackingUrl();
                            newImageAd.trackingUrl = info.getIconVieweTracking();
                        }
                        if( info.getProgram() != null && info.getProgram().equalsIgnoreCase("appicon")){
                            newImageAd.iconUrl = info.getResourceUrl();
                        }
                    }
	                newImageAd.rating = mayBePlayVideoAd.getAppScore();
	                newImageAd.name = mayBePlayVideoAd.getAdTitle();
	                newImageAd.description = mayBePlayVideoAd.getDescription();
	                newImageAd.rating = mayBePlayVideoAd.getAppScore();
				}
			}
	        // Nothing is registered unless a matching icon supplied a non-empty image URL.
	        if(newImageAd != null && !TextUtils.isEmpty(newImageAd.imageUrl)){
	        	newImageAd.tid = mayBePlayVideoAd.getTransactionId();
		        ads = new ImageAds();
				ads.addImageAd(newImageAd);
			     if(!isComplete){
			         startCard.registerData(ads);
			     } else{
			         endCard.registerData(ads);
		        }
	        }
	        
		} else {
            showEmptyView();
        }
	}

	/**
	 * Playable only when the ad list exists, is non-empty and the ads are not flagged as an error;
	 * the text buffer is only for the log.
	 */
	private boolean canPlayVideo() {
		StringBuffer bf = new StringBuffer("check video can play ");
		if(videoAds != null){
			bf.append("mVideoAds do't empty ");
			if(videoAds.getVideoAd() != null){
				bf.append("mVideoAds vedio list " + videoAds.getVideoAd().size());
			} else {
				bf.append(" mVideoAds vedio list is empty ");
			}
			bf.append(" mVideoAds is error " + videoAds.isAdError());
		}
		LogPrinter.i(TAG,bf.toString());
		return videoAds != null && videoAds.getVideoAd() != null && videoAds.getVideoAd().size() > 0 && !videoAds.isAdError();
	}

	public void setAutoPlayVideo(boolean autoPlay){
		this.autoPlay = autoPlay;
	}
	
	/**
	 * Returns false only when canPlayVideo fails; a missing ad at adIndex still returns true. The
	 * spinner shows until startPlayback or releasePlayer hides it.
	 */
	public boolean playVideo() {
		boolean result = true;
		if(paused){
		    paused = false;
		    playIcon.setVisibility(View.GONE);
		    playCover.setVisibility(View.GONE);
		}
		if(canPlayVideo()){
			VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
		    if (mayBePlayVideoAd != null) {
		    	Message m = new Message();
		    	m.what = 1;
		    	messageHandler.sendMessage(m);
		    	// While continuePlay is still set, playback starts from the ad's skip offset.
		    	if(continuePlay){
		    		resumePosition = getMayBePlayVideoAd().getSkipOffset();
		    	}
		    	setProgressBarVisibility(true);
		    	// A false result from openVideo defers the open to surfaceCreated.
		    	delayerOpenVideo = !openVideo(mayBePlayVideoAd.getPlayAddress());
		    	LogPrinter.i(TAG, "pley video , the surface view is ready " + !delayerOpenVideo);
			}
		}else{
			result = false;
		}
		return result;
	}

	/**
	 * When set, completion and playback errors show the play icon and cover instead of the end
	 * card.
	 */
	protected void setForbidEndCard(boolean forbidEndCard) {
	    this.forbidEndCard = forbidEndCard;
	}
	
	protected void setExecuteOpenClick(boolean execute){
		this.executeOpenClick = execute;
		startCard.setExecuteOpenClick(execute);
	}

	/**
	 * Only VideoAds data is accepted; the start card is bound from the "start" icon first. With a
	 * non-empty list playback starts when autoPlay is set, otherwise the play icon appears outside
	 * full screen, and onAdAppeared is raised in both cases.
	 */
	@Override
	protected<T extends AbsAdModel> void registerData(T data) {
		LogPrinter.i(TAG, "Video player layout registerData " + data);
		setProgressBarVisibility(false);
		if (data != null && data instanceof VideoAds) {
	            videoAds = (VideoAds) data;
	            bindImageAds(false, true);
	            if(videoAds.getVideoAd() != null && videoAds.getVideoAd().size() > 0){
	            	startCard.hideAdInfo();
	            	LogPrinter.i(TAG, "register data complete, mAuto play "+autoPlay + "----mStop " + paused);
	            	if(autoPlay){
	            		playVideo();
	            	} else if(!this.isFull){
	            		if(playIcon != null && playCover != null){
	            			playIcon.setVisibility(View.VISIBLE);
	            			playCover.setVisibility(View.VISIBLE);
	            		}
	            	}
					if(adListener != null){
						adListener.onAdAppeared(this);
					}
	            }
		} else {
            LogPrinter.i(TAG, "register data is empty, please confirm your data is ready");
        }
	}
	
	/**
	 * Passes the failed request on to message 0 so the empty text's click can send it again.
	 */
	@Override
	public void onFailure(Request request, int statusCode, String responseBody){
		super.onFailure(request, statusCode, responseBody);
		sendLoadFailure(request);
	}
	
	protected void sendLoadFailure(Request request) {
		if (loadingBar != null) {
			Message m = new Message();
			m.what = 0;
			m.obj = request;
			messageHandler.sendMessage(m);
		}
	}
	
	/**
	 * Shows the play icon only if the player was actually playing. A later playVideo opens the ad
	 * through openVideo, which releases this paused player instead of resuming it.
	 */
	protected void pauseVideo(){
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				startCard.hideAdInfo();
				playIcon.setVisibility(View.VISIBLE);
				playCover.setVisibility(View.VISIBLE);
			}
			mediaPlayer.pause();
			paused = true;
			pauseRequested = true;
		}

	}
	
	/**
	 * Returns the ad at adIndex, or null when there are no ads or the index is past the end. The
	 * first lookup of an ad fills in its save path from the cache path of its video URL.
	 */
	protected VideoAd getMayBePlayVideoAd() {
		VideoAd data = null;
		if (videoAds != null && videoAds.getVideoAd() != null && videoAds.getVideoAd().size() > adIndex) {
			data = videoAds.getVideoAd().get(adIndex);
			if(TextUtils.isEmpty(data.getSavePath())){
				data.setSavePath(FileUtils.getCacheFilePath(appContext, data.getVideoUrl()));
			}
		} else {
			LogPrinter.i(TAG, "getMayBePlayVideoAd mVideoAds is empty");
		}

		return data;
	}
	
	protected void setAdNo(int no) {
		this.adIndex = no;
	}
	
	/**
	 * Example: with two ads at index 0 it opens ad 1; at index 1 the index 2 finds no ad, so
	 * adIndex returns to 1 and nothing is opened.
	 */
	private void playNextAd() {
		int currentAdIndex = adIndex;
		setAdNo(adIndex + 1);
		VideoAd mayBePlayVideoAd = getMayBePlayVideoAd();
	    if (mayBePlayVideoAd != null) {
	    	openVideo(mayBePlayVideoAd.getPlayAddress());
	    } else{
	    	adIndex = currentAdIndex;
	    }
	}
	
	/**
	 * Any visibility other than VISIBLE is handled as a focus loss, releasing the player.
	 */
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		handleWindowFocus(visibility == VISIBLE);
	}
	
	public void setCallbackVideoInfo(boolean callback){
		this.callbackVideoInfo = callback;
	}

	/**
	 * Gives the current ad's play address under "url", or the base class's bundle when there is no
	 * current ad.
	 */
	@Override
	public Bundle getCurrentAdInfo() {
		Bundle b = null;
		VideoAd data = getMayBePlayVideoAd();
		if(data != null){
			b = new Bundle();
			b.putString("url", data.getPlayAddress());
		} else{
			b = super.getCurrentAdInfo();
		}
		return b;
	}
	
    /**
     * Also decides whether startPlayback shows the mute button and whether updateProgress writes
     * the remaining time.
     */
    protected void setTimeViewVisiable(boolean isShow){
		timeViewVisible  = isShow;
		timeText.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}
    
    protected void setEndcardLayoutDirction(int direction){
    	endCard.setAdLayoutDirection(direction);
    }
    
    protected void setEndcardInstallButtonText(String buttonText){
    	endCard.setButtonText(buttonText);
    }
    
    /**
     * The logo bar is shown only together with the end card.
     */
    protected  void setShowLogo(boolean show){
    	this.showLogo = show;
    }
    
    /**
     * The listener receives the remaining whole seconds from each progress tick and 0 on
     * completion.
     */
    protected void setOnPlayDurationChangedListener(PlayDurationListener listener){
    	this.durationListener = listener;
    }
    
    public interface PlayDurationListener{
		void onPlayDurationChanged(int duration);
	}
	
	/**
	 * In fill mode the surface follows the view's size. The start card always gets fresh params of
	 * the full new size, replacing the centered size from changeSurfaceSize.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(showType == 10){
			SurfaceHolder holder = surfaceView.getHolder();
			holder.setFixedSize(w, h);
		}
		
        FrameLayout.LayoutParams startParams = new FrameLayout.LayoutParams(w, h);
        startCard.setLayoutParams(startParams);

	}
	
	/**
	 * The end and start cards get the same listener, so their clicks and events reach it as well.
	 */
	@Override
	public void setOnAppcoachAdListener(OnAppcoachAdListener adListener) {
		super.setOnAppcoachAdListener(adListener);
		if(endCard != null){
			endCard.setOnAppcoachAdListener(adListener);
		}  
		if(startCard != null){
			startCard.setOnAppcoachAdListener(adListener);
		}
	}

	protected void hideLoading() {
		setProgressBarVisibility(false);
	}

	public void setForbidProgressBar(boolean forbidProgressBar) {
		this.forbidProgressBar = forbidProgressBar;
	}

	/**
	 * forbidProgressBar overrides every request, so the spinner is visible only when asked for and
	 * not forbidden.
	 */
	private void setProgressBarVisibility(boolean visibility) {
		loadingBar.setVisibility(!forbidProgressBar && visibility ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * One-shot: only the next openVideo with a ready surface is put off by 500 ms.
	 */
	public void setDelayPlayVideo(boolean delayPlayVideo) {
		this.delayPlayVideo = delayPlayVideo;
	}

	public void setisShowDownloadLine(boolean isShowDownloadLine) {
		showDownloadLine = isShowDownloadLine;
	}

	/**
	 * Hides the play icon and cover only when playVideo accepted the request.
	 */
	class PlayClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
        	if(playVideo()){
        		playIcon.setVisibility(View.GONE);
        		playCover.setVisibility(View.GONE);
        	}
        }
        
    }
}
