/*
 * Shows one image ad in a dialog, either full screen or as a smaller window, and can close it
 * after a countdown. setRequestParams stores the slot and timing, then requestAds first replays
 * the ad saved on disk for this site and style and, unless a request is already in flight, asks
 * the network for a fresh ad whose raw data is saved for a later call. Cached ads reach the view
 * through timerHandler message 2, which takes the first ad and loads its image into adImageView.
 * show() opens the dialog only when theAdIsReady agrees, then startTimer posts message 1 once per
 * second until the dialog dismisses itself. Listener callbacks report loading, appearance, clicks,
 * closing and the failure codes -2 and -3.
 */
package com.jalvaren.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.ImageAdSingleton;
import com.jalvaren.sdk.logic.ImageRequest;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.Response;
import com.jalvaren.sdk.logic.parser.ImageAdParser;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.image.ImageAds;
import com.jalvaren.sdk.utils.FileUtils;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.ImageLoader.ImageLoadCallback;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.utils.OfferwallHelper.OfferwallListener;
import com.jalvaren.sdk.utils.StorageConfig;

import java.io.File;

public class ImageFullScreenActivity extends Dialog implements DialogInterface.OnDismissListener{
	
	private static final String TAG = ImageFullScreenActivity.class.getSimpleName();
	
	/**
	 * Duration meaning no countdown: when it is stored, startTimer posts no tick, so the dialog
	 * stays open until it is closed, clicked away or loses focus.
	 */
	private static long NO_TIMER = -1;
	
	/**
	 * Small style uses the default dialog theme sized in onStart, keeps its own cache file and
	 * requests again after each dismiss.
	 */
	private boolean small;
	
	private int slotId;
	
	private int scenes;
	
	private boolean dataRegistered;
	
	private Context context;
	
	private ViewGroup contentView;
	
	private ImageAd currentAd;
	
	private boolean noTimer = false;
	
	/**
	 * Countdown length in milliseconds; startTimer turns it into whole seconds, so 3000 gives a
	 * countdown starting at 3.
	 */
	private long displayDuration = 3 * 1000;
	
	private TextView timerView;
	
	private ImageView adImageView;
	
	private boolean loadFailed;
	
	private OnAppcoachAdListener adListener;
	
	private int customWidth;
	
	private int customHeight;
	
	private int remainingSeconds;
	
	/**
	 * Bound to the looper of the thread that constructs the dialog, so countdown ticks (1),
	 * cached-ad delivery (2) and the restart after an image arrives (3) all run on that thread.
	 */
	private Handler timerHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if(timerView.getVisibility() != View.VISIBLE){
					timerView.setVisibility(View.VISIBLE);
				}
				Log.i("needlog", "mTimerView.setText : " + remainingSeconds);
				timerView.setText(remainingSeconds + "S");
				// Example: starting from 3, the label reads 3S, 2S, 1S, 0S and then -1S, and only
				// that fifth tick, about four seconds after the first, dismisses the dialog.
				if (remainingSeconds < 0) {
					dismissAd();
				} else {
					Log.i("needlog", "sendEmptyMessageDelayed : ");
					timerHandler.sendEmptyMessageDelayed(1, 1000);
				}
				remainingSeconds--;
				break;
			case 2:
				// onAdLoaded fires before the payload is checked, so it is sent even when the
				// cache file parsed to nothing; because the message is posted, a listener set
				// right after setRequestParams still receives it.
				if(adListener != null){
					adListener.onAdLoaded(null);
					LogPrinter.i("Appcoach", ImageFullScreenActivity.this.getClass().getSimpleName() + " :SDK send onAdLoaded callback");
				}
				if(msg.obj == null || !(msg.obj instanceof ImageAds)){
					return;
				}
				handleAds((ImageAds) msg.obj);
				break;
			case 3:
				startTimer();
				break;
			}
		}
		
	};
	
	/**
	 * Set when an image arrives before adImageView exists; startTimer then loads that image again.
	 */
	private boolean pendingImageLoad;
	
	/**
	 * True while a network request is in flight; both response callbacks clear it, and requestAds
	 * sends nothing while it is set.
	 */
	private boolean requesting;
	
	/**
	 * When true the dialog may open before its image exists: theAdIsReady then reports true and
	 * the countdown restarts once the image is set.
	 */
	private boolean waitForImage = false;
	
	/**
	 * Create a new full screen ad dialog
	 * @param context host Activity
	 */
	public ImageFullScreenActivity(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.context = context;
		// The views are built at construction, so adImageView exists before the dialog is ever
		// shown.
		this.contentView = createContentView();
	}

	/**
	 * Create a new ad dialog with custom style
	 * @param context host Activity
	 * @param style custom style
	 */
	public ImageFullScreenActivity(Context context, int style) {
		super(context, style);
		this.context = context;
		this.contentView = createContentView();
	}

	/**
	 * Create a new ad dialog
	 * @param context host Activity
	 * @param small is show small style window
	 */
	public ImageFullScreenActivity(Context context, boolean small) {
		super(context);
		this.small = small;
		this.setCanceledOnTouchOutside(false);
		this.context = context;
		this.contentView = createContentView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(!small){
			// The flag and the no-title feature are set before super.onCreate and setContentView,
			// because a Window needs its features requested before content is added.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(contentView);
		this.setOnDismissListener(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(small ){
			// Either size above zero is enough, and the other is passed to setLayout unchanged;
			// without a custom size a 1080x1920 screen gives an 864x960 window.
			if(customWidth > 0 || customHeight > 0){
				this.getWindow().setLayout(customWidth, customHeight);
			}else{
				DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
				this.getWindow().setLayout((int)(metrics.widthPixels * 0.8f), (int)(metrics.heightPixels * 0.5f));
			}
		}
	}

	/**
	 * Set custome size for dialog, only take effect in small style
	 * @param width
	 * @param height
	 */
	public void setCustomeSize(int width, int height){
		// Read only in onStart, so it must be called before show() to take effect.
		this.customWidth = width;
		this.customHeight = height;
	}
	
	/**
	 * Request ads, Please call it by synchronize
	 * @param slotId the id if requested ads
	 * @param scenes scenes value sent with the request
	 * @param waitForImage if is true, the timer starts once the image has been loaded
	 * @return current instance
	 */
	public ImageFullScreenActivity setRequestParams(int slotId, int scenes, boolean waitForImage){
		return setRequestParams(slotId, scenes, displayDuration, waitForImage);
	}
	
	/**
	 * Request ads, Please call it by synchronize
	 * @param slotId the id if requested ads
	 * @param scenes scenes value sent with the request
	 * @param waitForImage if is true, the timer starts once the image has been loaded
	 * @param displayDuration duration the the dialog show on screen
	 * @return current instance
	 */
	public ImageFullScreenActivity setRequestParams(int slotId, int scenes, long displayDuration, boolean waitForImage){
		// Only negative ids throw; 0 passes here, but requestAds then skips the network request
		// and the cache is the only source.
		if(slotId < 0){
			throw new IllegalArgumentException("slotId must > 0");
		}
		this.waitForImage = waitForImage;
		loadFailed = false;
		this.slotId = slotId;
		this.scenes = scenes;
		// -1 and positive durations are stored; 0 or any other negative value sets noTimer and
		// keeps the previous duration, which startTimer still counts down.
		if(displayDuration > 0 || displayDuration == NO_TIMER){
			noTimer = false;
			this.displayDuration = displayDuration;
		}else{
			noTimer = true;
		}
		// The request starts here, so the listener should be set before this call: when nothing is
		// cached, requestAds reports -3 synchronously.
		requestAds();
		return this;
	}
	
	@Override
	public void show() {
		// failureReported is shared with the request's onFailure, so -2 reaches the listener at
		// most once per dialog, whichever path fails first.
		if(loadFailed || !theAdIsReady()){
			if(adListener != null && !failureReported){
				adListener.onAdFailure(null, -2);
				failureReported = true;
			}
			return;
		}
		super.show();
		startTimer();
	}

	/**
	 * Starts the countdown timer that dismisses the dialog
	 */
	private void startTimer() {
		// The cast applies to displayDuration before the division, so 3500 ms gives 3 seconds.
		remainingSeconds = (int) displayDuration / 1000;
		// A countdown already running is dropped, so a restart keeps a single tick chain.
		timerHandler.removeMessages(1);
		// Both branches post an immediate first tick; only a stored duration of NO_TIMER posts
		// none.
		if (noTimer) {
			timerHandler.sendEmptyMessageDelayed(1, 0);
		} else if (displayDuration != NO_TIMER) {
			timerHandler.sendEmptyMessageDelayed(1, 0);
		}
		// load the image that could not be shown before the view existed
		if (pendingImageLoad) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			ImageLoader.getInstance(getContext()).load(currentAd.imageUrl,
					params.width, params.height, imageLoadCallback);
			pendingImageLoad = false;
		}
	}
	
	/**
	 * If the dialog is show, calling this method will close this dialog
	 */
	public void closeImageFullScreenActivity(){
		timerHandler.removeMessages(1);
		dismissAd();
	}
	
	/**
	 * Register ImageAds Object, can standalone with setRequestParams
	 * @param ads
	 * @return current instance
	 */
	public ImageFullScreenActivity registerData(ImageAds ads){
		return registerData(ads, displayDuration);
	}
	
	/**
	 * Register ImageAds Object, can standalone with setRequestParams
	 * @param ads
	 * @param displayDuration
	 * @return current instance
	 */
	public ImageFullScreenActivity registerData(ImageAds ads, long displayDuration){
		// Shows the given ads at once, without touching the cache or the network.
		showAds(ads, displayDuration);
		dataRegistered = false;
		return this;
	}

	private ViewGroup createContentView() {
		int closeButtonSize = OfferwallHelper.dpToPx(getContext(), 38);
		int margin = OfferwallHelper.dpToPx(getContext(), 5);
		FrameLayout layout = new FrameLayout(getContext());
		LayoutParams params = null;
		
		adImageView = new ImageView(getContext());
		adImageView.setScaleType(ScaleType.FIT_XY);
		adImageView.setBackgroundColor(Color.WHITE);
		params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layout.addView(adImageView, params);
		
		timerView = new TextView(getContext());
		 
		timerView.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(getContext(), "time_bg.png"));
		timerView.setTextColor(Color.rgb(255, 255, 255));
		timerView.setGravity(Gravity.CENTER);
		timerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, OfferwallHelper.dpToPx(getContext(), 18));
		timerView.setVisibility(View.GONE);
		
		params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		params.setMargins(margin, margin, margin, margin);
		layout.addView(timerView, params);
		
		ImageView closeButton = new ImageView(getContext());
		closeButton.setPadding(margin, margin, margin, margin);
		closeButton.setImageDrawable(OfferwallHelper.createStateDrawable(getContext(), "close_nomarl.png", "close_press.png"));
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				timerHandler.removeMessages(1);
				dismissAd();
			}
		});
		params = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
		params.setMargins(margin, margin, 0, 0);
		layout.addView(closeButton, params);
		
		// A tap on the image area counts as an ad click.
		layout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(currentAd != null){
					if(!TextUtils.isEmpty(currentAd.clickUrl)){
						// The touch positions recorded by onTouchEvent are appended to the click
						// URL; each stays -1 until such an event has been recorded.
						String clickParam = QueryParams.joinParams("down.x=" + downX,
								"down.y=" + downY,
								"up.x=" + upX,
								"up.y=" + upY);
						
						OfferwallHelper.openOfferwall(getContext(), layout, currentAd.clickUrl + clickParam, currentAd.tid, new OfferwallListener() {
							
							@Override
							public void onOpened() {
							}
							
							@Override
							public void onFailed() {
								// If the offer wall cannot open, the ad closes instead.
								dismissAd();
							}
						});
						
						// Removing the pending tick keeps the dialog from closing on its own after
						// a click.
						timerHandler.removeMessages(1);
					}
					if(adListener != null){
						adListener.onAdClick(null);
					}
					LogPrinter.i("Appcoach", ImageFullScreenActivity.this.getClass().getSimpleName() + " :SDK send onAdClick callback");
				}
			}
		});
		
		return layout;
	}
	
	/**
	 * Last touch-down and touch-up positions, -1 before any touch has been recorded.
	 */
	protected int downX = -1;
	protected int downY = -1;
	protected int upX = -1;
	protected int upY = -1;
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) event.getX();
			downY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP :
			upX = (int) event.getX();
			upY = (int) event.getY();
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus, for example to a window opened over the dialog, closes the ad.
		if(!hasFocus){
			dismissAd();
		}
	}

	/**
	 * Call Request
	 */
	private void requestAds() {
		String token = OfferwallHelper.getToken(getContext());
		String siteId = OfferwallHelper.getSiteId(getContext());
		// cached ads first.
		if(hasCachedAds()){
			loadCachedAds();
		}else{
			LogPrinter.i("Appcoach", this.getClass().getSimpleName() + " :SDK send onAdFailure callback net work");
			if(adListener != null){
				adListener.onAdFailure(null, -3);
			}
		}
		// then request fresh ads from the network.
		if(requesting){
			return;
		}
		// Without a positive slot id or a site id, only the cached ad is used.
		if(slotId <= 0 || TextUtils.isEmpty(siteId)){
			return;
		}
		// The answer arrives in responseCallback.
		ImageRequest request = ImageRequest.buildInstance(token, siteId, slotId, 1, scenes, responseCallback);
        ImageAdSingleton.getInstance(context).requestImage(request);
        // Set once the request is handed off, so repeated calls, such as from theAdIsReady or
        // onDismiss, do not start a second request.
        requesting = true;
	}
	
	/**
	 * dismiss the dialog
	 */
	private void dismissAd() {
		timerHandler.removeMessages(1);
		this.dismiss();
	}
	
	/**
	 * Build the cache file name
	 * @return cache file name
	 */
	private String buildCacheName(){
		// Site id plus a style suffix, so the full-screen and small dialogs of one site keep
		// separate cache files.
		StringBuffer cacheName = new StringBuffer(OfferwallHelper.getSiteId(getContext()));
		cacheName.append("_fullscreen");
		if(small){
			cacheName.append("_").append("small");
		}
		return cacheName.toString();
	}
	
	/**
	 * Save ads to the local cache
	 * @param response
	 */
	private void saveResponse(String response){
		String key = buildCacheName();
		// The response is written to a .temp file and then renamed to .cache, so the .cache file
		// is only replaced by a completely written one.
		File tempFile = new File(StorageConfig.storagePaths.getImageDir(), key+".temp");
		FileUtils.writeStringToFile(tempFile.getAbsolutePath(), response, context);
		File newFile = new File(StorageConfig.storagePaths.getImageDir(), key+".cache");
		tempFile.renameTo(newFile);
		// Removes the temp file if the rename left it behind.
		tempFile.delete();
	}
	
	/**
	 * Read cached ads and load image to the image view;
	 */
	private void loadCachedAds(){
		String key = buildCacheName();
		File cacheFile = new File(StorageConfig.storagePaths.getImageDir(), key+".cache");
		if(cacheFile.exists()){
			String res = FileUtils.readFileToString(cacheFile.getAbsolutePath());
			ImageAds cachedAds = ImageAdParser.parseImageAds(res);
			// The parsed ads, even null, are posted as message 2, so onAdLoaded and showAds run on
			// the handler's thread after this call returns.
			Message msg = timerHandler.obtainMessage();
			msg.what = 2;
			msg.obj = cachedAds;
			timerHandler.sendMessage(msg);
			// currentAd is also set here synchronously, so show() can find it before message 2 is
			// handled; theAdIsReady then starts a background image load if the image is not
			// cached.
			if(cachedAds != null && cachedAds.getImageAdList() != null && cachedAds.getImageAdList().size() > 0){
				this.currentAd = cachedAds.getImageAdList().get(0);
				theAdIsReady();
			}
		}else {
			// Reached only if the file vanished after hasCachedAds saw it, since requestAds calls
			// this method only when the file exists.
			if(adListener != null){
				timerHandler.post(new Runnable() {
					
					@Override
					public void run() {
						adListener.onAdFailure(null, -3);
						LogPrinter.i("Appcoach", ImageFullScreenActivity.this.getClass().getSimpleName() + " :SDK send onAdFailure callback");
					}
				});
			}
		}
	}

	private void handleAds(ImageAds imageAds){
		showAds(imageAds, displayDuration);
	}
	
	/**
	 * Only the first ad of the list is shown, and onAdAppeared is sent even when the list is
	 * empty.
	 */
	private void showAds(ImageAds imageAds, long displayDuration){
		if(imageAds.getImageAdList()!= null && imageAds.getImageAdList().size()>0){
			this.currentAd = imageAds.getImageAdList().get(0);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			ImageLoader.getInstance(getContext()).load(currentAd.imageUrl, params.width, params.height, imageLoadCallback);
		}
		if(adListener != null){
			LogPrinter.i("Appcoach", this.getClass().getSimpleName() + " :SDK send onAdAppeared callback");
			adListener.onAdAppeared(null);
		}
	}
	
	private boolean hasCachedAds(){
		String key = buildCacheName();
		File cacheFile = new File(StorageConfig.storagePaths.getImageDir(), key+".cache");
		return cacheFile.exists();
	}
	
	/**
	 * Set once -2 has been reported; nothing here resets it.
	 */
	private boolean failureReported = false;
	
	/** Save the response message */
	private IAdResponseCallback responseCallback = new IAdResponseCallback() {
		
		@Override
		public void onSuccess(Request request, Response response) {
			// Only a non-empty ImageAds list triggers an image load, but the raw data is saved
			// whenever the model is ImageAds, even when its list is empty.
			if(response != null && response.model != null && (response.model instanceof ImageAds)){
				ImageAds imageAds = (ImageAds) response.model;
				if(imageAds.getImageAdList() != null && imageAds.getImageAdList().size() > 0){
					ImageAd image = imageAds.getImageAdList().get(0);
					// With waitForImage, the fresh ad replaces currentAd and its image goes to the
					// view; otherwise the image is only fetched ahead of time and the ad is read
					// from the cache on a later request.
					if(waitForImage){
						ImageFullScreenActivity.this.currentAd = image;
						ImageLoader.getInstance(ImageFullScreenActivity.this.getContext()).load(image.imageUrl, -1, -1, imageLoadCallback);
					}else{
						ImageLoader.getInstance(ImageFullScreenActivity.this.getContext()).load(image.imageUrl, -1, -1, null);
					}
				}
				saveResponse(imageAds.originalData);
			}
			requesting = false;
		}
		
		@Override
		public void onFailure(Request request, int statusCode, String message) {
			if(adListener != null && !failureReported){
				adListener.onAdFailure(null, -2);
				failureReported = true;
			}
			requesting = false;
		}
	};

	private ImageLoadCallback imageLoadCallback = new ImageLoadCallback() {
		
		@Override
		public void onSuccess(String url, Bitmap bm) {
			// A missing ad, URL or usable bitmap marks the load as failed, so show() refuses to
			// open, and the dialog is closed if it is open.
			if(currentAd == null || TextUtils.isEmpty(currentAd.imageUrl)
					|| bm == null || bm.isRecycled()){
				loadFailed = true;
				if(adListener != null){
					adListener.onAdError(null);
					LogPrinter.i("Appcoach", ImageFullScreenActivity.this.getClass().getSimpleName() + " :SDK send onAdError callback");
				}
				dismissAd();
				return;
			}
			if(adImageView == null){
				pendingImageLoad = true;
			}else{
				Log.i(TAG, "onLoadImageFinish: 1");
				adImageView.setImageBitmap(bm);
				// Message 3 restarts the countdown from the full duration now that the image is
				// visible.
				if(waitForImage && ImageFullScreenActivity.this.isShowing()){
					timerHandler.sendEmptyMessageDelayed(3, 0);
				}
				// The lock on the ad together with its reported flag sends each ad's impression at
				// most once.
				synchronized(currentAd){
					if(!currentAd.reported){
						ImageAdSingleton.getInstance(context).reportImpressionEvent(currentAd.trackingUrl);
						currentAd.reported = true;
						LogPrinter.i("Appcoach", "Report Image tracking Event, Tracking Url:"+currentAd.trackingUrl);
					}
				}
			}
		}
		
		@Override
		public void onFailure(String url){
			
		}
	};
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(adListener != null){
			adListener.onAdClose(null);
			LogPrinter.i("Appcoach", this.getClass().getSimpleName() + " :SDK send onAdClose callback");
		}
		if(small){
			// A small dialog requests again on each close, so a newer ad is cached for the next
			// show.
			requestAds();
		}
	}

	public ImageFullScreenActivity setOnAppocachsAdListener(
			OnAppcoachAdListener onImageAdsLoadListener) {
		this.adListener = onImageAdsLoadListener;
		return this;
	}
	
	/**
	 * To check rather an image has loaded data ready
	 * @return
	 */
	public boolean theAdIsReady(){
		// Example: with waitForImage false and an image missing from the loader cache, a load
		// starts and false is returned, so show() reports -2; a later call after the load finishes
		// returns true.
		boolean result = true;
		if(currentAd != null){
			boolean cached = ImageLoader.getInstance(getContext()).isCached(currentAd.imageUrl, null);
			if(!cached){
				ImageLoader.getInstance(getContext()).load(currentAd.imageUrl, -1, -1, null);
			}
			// when waiting for the image, the ad counts as ready regardless of the cache.
			if(!waitForImage){
				result = cached;
			}
		}else{
			// With no ad yet, another request is started; the requesting flag keeps it from
			// duplicating a pending one.
			requestAds();
			if(!waitForImage){
				result = false;
			}
		}
		return result;
	}
	
}
