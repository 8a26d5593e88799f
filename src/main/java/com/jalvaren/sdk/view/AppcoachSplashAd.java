/*
 * Shows a full-screen splash image ad inside a container the caller supplies, and reports its life
 * cycle to an OnMSplashADListener. The constructor first reads a cached response file named from
 * the site id and posts its parsed ads to the handler. It then starts a network request, whose
 * callback loads the first ad's image and rewrites the cache. The layout (image, countdown text,
 * close button) is built and added to the container right away. Bitmaps from either path arrive in
 * imageCallback, which sets the image, starts the countdown and fires onADPresent once (guarded by
 * shown), and reports the impression once per ad. The handler ticks the countdown, and dismiss
 * notifies the listener at most once.
 */
package com.jalvaren.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvaren.sdk.IAdResponseCallback;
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
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.utils.StorageConfig.StoragePaths;
import com.jalvaren.sdk.view.ads.OnMSplashADListener;

import java.io.File;

/**
 * 开屏广告
 */
public class AppcoachSplashAd {
	private final static String TAG = AppcoachSplashAd.class.getSimpleName();
	/**
	 * A displayTime equal to this value schedules no countdown unless timeCloseActivity is set, so
	 * the ad then stays, with its close button shown, until closed.
	 */
	private static long UNSET_TIME = -1;

	/**
	 * In milliseconds; startCountdown divides by 1000 with truncation, so the default 3000 gives 3
	 * seconds, and 2500 would give 2.
	 */
	private long displayTime = 3000;
	/**
	 * When true the first countdown tick is sent with no delay instead of after one second, which
	 * shortens the ad by one second.
	 */
	private boolean timeCloseActivity = false;
	private Context context;
	private Activity activity;
	private ViewGroup container;
	private ViewGroup adView;
	private int slotId;
	private int adType = 1;
	/**
	 * Set while a network request is outstanding so requestAd cannot start a second one; both
	 * response callbacks clear it.
	 */
	private boolean requesting;

	private ImageAd ad;

	private ImageView adImage;

	private ImageView closeButton;

	private TextView countdownText;

	/**
	 * Shown as "nS" and decremented after each tick, so it reaches 0 on the last tick before
	 * dismiss.
	 */
	private int remainingSeconds;

	private OnMSplashADListener listener;
	private boolean imageReady; // 图片已加载但广告视图尚未创建
	private boolean loadFailed; // 标记加载广告失败
	/**
	 * Touch coordinates recorded by touchListener and appended to the click URL; they stay -1
	 * until a touch is seen.
	 */
	protected int downX = -1, downY = -1, upX = -1, upY = -1;

	/**
	 * A no-argument Handler binds to the looper of the thread that creates this object, so that
	 * thread must have one; all ticks, cached-ad display and posted onNoAD calls then run there.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/** 倒计时，结束时关闭广告 */
			case 1:
				// Trace with displayTime 3000 and timeCloseActivity false: ticks show 3S, 2S, 1S
				// and 0S at one-second intervals, then dismiss, so the ad lasts about four
				// seconds; with timeCloseActivity true the first tick is immediate and it lasts
				// about three.
				if (countdownText != null && countdownText.getVisibility() != View.VISIBLE) {
					countdownText.setVisibility(View.VISIBLE);
				}
				if (closeButton != null && closeButton.getVisibility() != View.VISIBLE) {
					closeButton.setVisibility(View.VISIBLE);
				}
				countdownText.setText(remainingSeconds + "S");

				// No new tick is queued on the dismiss branch, so the countdown stops here.
				if (remainingSeconds <= 0) {
					dismiss();
				} else {
					messageHandler.sendEmptyMessageDelayed(1, 1000);
				}
				remainingSeconds--;
				break;

			case 2:
				// The message carries the parsed cache contents. A null or non-ImageAds payload
				// shows nothing; onADPresent comes once the image is on screen.
				if (msg.obj != null && msg.obj instanceof ImageAds) {
					showAd((ImageAds) msg.obj);
				}

				break;
			}
		};
	};
	/**
	 * Makes dismiss run once, so onADDismissed fires a single time whether the countdown ends or
	 * the close button is pressed.
	 */
	private boolean dismissed = false;
	/**
	 * Guards startCountdown and onADPresent so they happen once even when both the cached ad and
	 * the network ad deliver a bitmap.
	 */
	private boolean shown = false;

	/**
	 * Opens AdDetailsActivity with the click URL and touch coordinates only when the context was
	 * an Activity; the listener is told of the click even when no URL exists.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (ad == null) {
				return;
			}

			if (!TextUtils.isEmpty(ad.clickUrl)) {
				final String params = QueryParams.joinParams("down.x=" + downX, "down.y=" + downY, "up.x=" + upX, "up.y=" + upY);
				if (activity != null && container != null) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Intent i = new Intent(activity, AdDetailsActivity.class);
							i.putExtra("url_path", ad.clickUrl + params);
							i.putExtra("tid_key", ad.tid);
							activity.startActivity(i);
						}
					});
				}
			}
			if (listener != null) {
				listener.onADClicked();
			}
			LogPrinter.i("Appcoach", AppcoachSplashAd.this.getClass().getSimpleName() + " :SDK send onAdClick callback");

		}
	};

	/**
	 * Returns false so the touch is not consumed and the root view's click listener still fires
	 * after the coordinates are recorded.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				downX = (int) event.getX();

				downY = (int) event.getY();

				break;
			case MotionEvent.ACTION_UP:

				upX = (int) event.getX();

				upY = (int) event.getY();

				break;

			default:
				break;
			}

			return false;
		}
	};

	/**
	 * A slotId of 0 passes this check, but requestAd then sends no network request, so only a
	 * cached ad can show.
	 */
	public AppcoachSplashAd(Context context, ViewGroup container, int slotId, OnMSplashADListener listener) {
		if (slotId < 0) {
			throw new IllegalArgumentException("slotId must > 0");
		}

		if (context == null || container == null) {
			throw new IllegalArgumentException("context and container is empty, please initialize !!!");
		}

		this.context = context;
		// Only an Activity context can launch the details screen on click; any other context
		// leaves activity null.
		if (this.context != null && this.context instanceof Activity) {
			activity = (Activity) this.context;
		}
		this.container = container;
		this.slotId = slotId;
		this.listener = listener;

		// The cached ad reaches showAd through a posted message, so on a looper thread it is
		// handled after this constructor has built the layout.
		requestAd();
		adView = buildLayout();
		if (adView != null) {
			container.addView(adView);
		}

	}

	private void requestAd() {
		final String token = OfferwallHelper.getToken(context);
		final String siteId = OfferwallHelper.getSiteId(context);

		// The cache is shown first, and the network request below still runs as a refresh.
		if (hasCachedAd()) { // 优先使用本地缓存广告
			loadCachedAd();
		}
		// 请求需要有效的 slotId 和 siteId
		if (!requesting && slotId > 0 && !TextUtils.isEmpty(siteId)) {
			ImageRequest request = ImageRequest.buildInstance(token, siteId, slotId, 1, adType, responseCallback);
			ImageAdSingleton.getInstance(context).requestImage(request);
			requesting = true;
		}
	}

	/**
	 * The image fills the frame with FIT_XY, the countdown sits top-right and the close button
	 * top-left; both stay hidden until the first countdown tick or the no-timer branch of
	 * startCountdown.
	 */
	private ViewGroup buildLayout() {
		int btnWh = OfferwallHelper.dpToPx(context, 38);
		int margin = OfferwallHelper.dpToPx(context, 5);
		FrameLayout rootView = new FrameLayout(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		adImage = new ImageView(context);
		adImage.setScaleType(ImageView.ScaleType.FIT_XY);
		adImage.setBackgroundColor(Color.WHITE);
		rootView.addView(adImage, layoutParams);

		countdownText = new TextView(context);
		countdownText.setBackgroundDrawable(OfferwallHelper.loadAssetDrawable(context, "time_bg.png"));
		countdownText.setTextColor(Color.rgb(255, 255, 255));
		countdownText.setGravity(Gravity.CENTER);
		countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, OfferwallHelper.dpToPx(context, 18));
		countdownText.setVisibility(View.GONE);
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
		layoutParams.setMargins(margin, margin, margin, margin);
		rootView.addView(countdownText, layoutParams);

		closeButton = new ImageView(context);
		closeButton.setPadding(margin, margin, margin, margin);
		closeButton.setImageDrawable(OfferwallHelper.createStateDrawable(context, "close_nomarl.png", "close_press.png"));
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pending ticks are dropped before dismiss so a queued tick cannot redraw the
				// countdown after closing.
				messageHandler.removeMessages(1);
				dismiss();
			}
		});
		closeButton.setVisibility(View.INVISIBLE);
		layoutParams = new FrameLayout.LayoutParams(btnWh, btnWh);
		layoutParams.setMargins(margin, margin, 0, 0);
		rootView.addView(closeButton, layoutParams);

		rootView.setOnClickListener(clickListener);
		rootView.setOnTouchListener(touchListener);
		return rootView;
	}

	/**
	 * Only flags, pending ticks and the listener change here; the ad view stays in the container.
	 */
	private void dismiss() {
		if (!dismissed) {
			dismissed = true;
			shown = false;
			messageHandler.removeMessages(1);
			if (listener != null) {
				listener.onADDismissed();
			}
		}
	}

	/**
	 * Sets ad and prefetches its image through theAdIsReady at once, while the actual display
	 * waits for message 2; a missing file posts onNoAD(-3) instead.
	 */
	private void loadCachedAd() {
		File cacheFile = new File(StoragePaths.getImageDir(), cacheFileName() + ".cache");
		if (cacheFile.exists()) {

			ImageAds imageAds = ImageAdParser.parseImageAds(FileUtils.readFileToString(cacheFile.getAbsolutePath()));

			Message msg = messageHandler.obtainMessage();
			msg.what = 2;
			msg.obj = imageAds;
			messageHandler.sendMessage(msg);

			if (imageAds != null && imageAds.getImageAdList() != null && imageAds.getImageAdList().size() > 0) {
				ad = imageAds.getImageAdList().get(0);
				theAdIsReady();
			}
		} else {
			// callback ad not found
			if (listener != null) {
				// Posting delays the callback until after the constructor returns, so the caller's
				// reference is ready when onNoAD arrives.
				messageHandler.post(new Runnable() {

					@Override
					public void run() {
						listener.onNoAD(-3);
						LogPrinter.i("Appcoach", AppcoachSplashAd.this.getClass().getSimpleName() + " :SDK send onAdFailure callback");
					}
				});
			}
		}
	}

	/**
	 * Returns whether the image is already in the loader's cache; if not, it starts a load with no
	 * callback purely to fill that cache, and loadCachedAd ignores the result.
	 */
	public boolean theAdIsReady() {
		boolean ready = false;
		if (ad != null) {
			ready = ImageLoader.getInstance(context).isCached(ad.imageUrl, null);
			if (!ready) {
				ImageLoader.getInstance(context).load(ad.imageUrl, -1, -1, null);
			}
		}
		return ready;
	}

	private void startCountdown() {
		shown = true;
		// The cast applies to displayTime before dividing; UNSET_TIME gives 0, which matters only
		// if timeCloseActivity is also set.
		remainingSeconds = (int) displayTime / 1000;
		if (timeCloseActivity) {
			messageHandler.sendEmptyMessageDelayed(1, 0);
		} else if (displayTime != UNSET_TIME) {
			messageHandler.sendEmptyMessageDelayed(1, 1000);
		} else {
			closeButton.setVisibility(View.VISIBLE);
		}

		// When a bitmap arrived before adImage existed, the image is reloaded at the container's
		// size so it can be displayed now.
		if (imageReady) {
			imageReady = false;

			ViewGroup.LayoutParams params = container.getLayoutParams();
			ImageLoader.getInstance(context).load(ad.imageUrl, params.width, params.height, imageCallback);
		}
	}

	/** 是否存在本地缓存广告 */
	private boolean hasCachedAd() {
		File cacheFile = new File(StoragePaths.getImageDir(), cacheFileName() + ".cache");
		return cacheFile.exists();
	}

	/**
	 * Writing to a .temp file and renaming it means the .cache name appears only after the write
	 * finishes; the delete removes the temp file if the rename did not happen.
	 */
	private void cacheResponse(String responseString) {
		String fileName = cacheFileName();
		File tempFile = new File(StoragePaths.getImageDir(), fileName + ".temp");
		FileUtils.writeStringToFile(tempFile.getAbsolutePath(), responseString, context);
		tempFile.renameTo(new File(StoragePaths.getImageDir(), fileName + ".cache"));
		tempFile.delete();
	}

	/**
	 * Depends only on the site id, so every slot of one site shares one cache file, e.g. site id
	 * 123 gives 123_fullscreen.cache.
	 */
	private String cacheFileName() {
		return new StringBuffer(OfferwallHelper.getSiteId(context)).append("_fullscreen").toString();
	}

	/**
	 * Requests the bitmap at the container's layout size; display, countdown and impression happen
	 * in imageCallback.
	 */
	private void showAd(ImageAds imageAds) {
		if (imageAds != null && imageAds.getImageAdList() != null && imageAds.getImageAdList().size() > 0) {
			ad = imageAds.getImageAdList().get(0);
			ViewGroup.LayoutParams params = container.getLayoutParams();
			ImageLoader.getInstance(context).load(ad.imageUrl, params.width, params.height, imageCallback);
		}
	}

	/**
	 * Takes effect only if called before the first bitmap arrives, because startCountdown reads it
	 * once.
	 */
	public void setDisplayTime(long displayTime) {
		this.displayTime = displayTime;
	}

	public void setTimeCloseActivity(boolean timeCloseActivity) {
		this.timeCloseActivity = timeCloseActivity;
	}

	/**
	 * Takes the first ad, loads its image at natural size (-1, -1) and caches the raw response
	 * even when its ad list is empty.
	 */
	private IAdResponseCallback responseCallback = new IAdResponseCallback() {

		@Override
		public void onSuccess(Request request, Response response) {
			if (response != null && response.model != null && response.model instanceof ImageAds) {
				ImageAds imageAds = (ImageAds) response.model;
				if (imageAds.getImageAdList() != null && imageAds.getImageAdList().size() > 0) {
					AppcoachSplashAd.this.ad = imageAds.getImageAdList().get(0);
					ImageLoader.getInstance(context).load(AppcoachSplashAd.this.ad.imageUrl, -1, -1, imageCallback);
				}
				cacheResponse(imageAds.originalData);
			}
			requesting = false;
		}

		@Override
		public void onFailure(Request request, int errCode, String errorInfo) {
			// A cached ad already set is being shown, so a failed refresh is no missing ad.
			if (listener != null && ad == null) {
				listener.onNoAD(errCode);
			}
			requesting = false;
		}
	};

	private ImageLoader.ImageLoadCallback imageCallback = new ImageLoader.ImageLoadCallback() {

		@Override
		public void onSuccess(String url, Bitmap bm) {
			// A missing ad, URL or usable bitmap counts as no ad: the listener gets 500 and the
			// splash is dismissed.
			if (ad == null || TextUtils.isEmpty(ad.imageUrl) || bm == null || bm.isRecycled()) {
				loadFailed = true;
				if (listener != null) {
					listener.onNoAD(500);
					LogPrinter.i("Appcoach", AppcoachSplashAd.this.getClass().getSimpleName() + " :SDK send onAdError callback");
				}
				dismiss();
			} else {
				if (adImage == null) {
					imageReady = true;
				} else {
					adImage.setImageBitmap(bm);
					if (!shown) {
						startCountdown();
						// the ad has appeared: its first image is on screen
						if (listener != null) {
							LogPrinter.i("Appcoach", AppcoachSplashAd.this.getClass().getSimpleName() + " :SDK send onAdAppeared callback");
							listener.onADPresent();
						}
					}
					// The reported flag on the ad, checked under its lock, lets the impression URL
					// be sent once per ad object even though this callback can run for cached and
					// network loads.
					synchronized (ad) {
						if (!ad.reported) {
							ImageAdSingleton.getInstance(context).reportImpressionEvent(ad.trackingUrl);
							ad.reported = true;
							LogPrinter.i("Appcoach", "Report Image tracking Event, Tracking Url:" + ad.trackingUrl);
						}
					}
				}
			}
		}

		@Override
		public void onFailure(String url) {

		}
	};

}
