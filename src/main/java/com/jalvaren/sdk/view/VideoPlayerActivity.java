/*
 * Shows a video ad full screen in landscape, using the root view of a VideoEndcardBuilder. The ads
 * come either from the "video_ads" intent extra or from VideoAdCache for the intent's slot. When
 * they come from the extra, loading waits for the first global layout pass. Player events reach
 * mAdListener, which passes them to the static mCustomerAdListener and controls the activity.
 * Completion shows the close button and allows Back again, a failure shows a toast and finishes
 * after two seconds, and a disappear event finishes the activity. registerOnAppcoachAdListener
 * must be called before the activity starts for the caller to get the early callbacks.
 */
package com.jalvaren.sdk.view;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.VideoAdCache;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.abs.BaseActivity;

import java.io.Serializable;

public class VideoPlayerActivity extends BaseActivity implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String TAG = "Appcoach";

    private boolean mDelayRegisterData;

    private Toast mToast = null;
    /**
     * Message 0 shows the failure toast and schedules message 1 two seconds later. Message 1
     * cancels the toast and finishes the activity.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    mToast = Toast.makeText(getApplicationContext(), getToastText(), Toast.LENGTH_SHORT);
                    mToast.show();

                    Message msg1 = new Message();
                    msg1.what = 1;
                    mHandler.sendMessageDelayed(msg1, 2000);
                    break;
                case 1:
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    finish();
                    break;
            }
        }

    };
    private VideoEndcardBuilder mVideoPlayerProxy;
    /**
     * Static, so one listener is shared by every instance and stays set until it is replaced.
     */
    private static OnAppcoachAdListener mCustomerAdListener;

    private OnAppcoachAdListener mAdListener = new OnAppcoachAdListener() {


        @Override
        public void onAdLoaded(AbsAdView ad) {
            LogPrinter.i(TAG, "onAdLoaded: ");
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onAdLoaded(ad);
            }
            LogPrinter.i("Appcoach", VideoPlayerActivity.this.getClass().getSimpleName() + " :SDK send onAdLoad callback");
        }

        @Override
        public void onAdError(AbsAdView ad) {
            LogPrinter.i(TAG, "onAdError: ");
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onAdError(ad);
            }
            LogPrinter.i("Appcoach", VideoPlayerActivity.this.getClass().getSimpleName() + " :SDK send onAdError callback");
        }

        @Override
        public void onDisappear(AbsAdView ad) {
            LogPrinter.i(TAG, "onDisappear: ");
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onDisappear(ad);
            }
            // The check prevents a second finish call while the activity is already finishing.
            if (!VideoPlayerActivity.this.isFinishing()) {
                finish();
            }
            LogPrinter.i("Appcoach", VideoPlayerActivity.this.getClass().getSimpleName() + " :SDK send onDisappear callback");
        }

        @Override
        public void onAdClick(AbsAdView ad) {
            LogPrinter.i(TAG, "onAdClick: ");
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onAdClick(ad);
            }
        }

        @Override
        public void onAdAppeared(AbsAdView ad) {
            LogPrinter.i(TAG, "onAdAppeared: ");
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onAdAppeared(ad);
            }
            LogPrinter.i("Appcoach", VideoPlayerActivity.this.getClass().getSimpleName() + " :SDK send onAdAppeared callback");
        }

        @Override
        public void onAdCompleted(AbsAdView ad) {
            LogPrinter.i(TAG, "onAdCompleted: ");
            if (mVideoPlayerProxy != null) {
                mVideoPlayerProxy.showCloseButton();
            }

            // After completion, Back works again, even for rewarded ads.
            isNotBack = false;
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onAdCompleted(ad);
            }
            LogPrinter.i("Appcoach", VideoPlayerActivity.this.getClass().getSimpleName() + " :SDK send onAdCompleted callback");
        }

        @Override
        public void onAdFailure(AbsAdView ad, int code) {
            LogPrinter.i(TAG, "onAdFailure: ");
            // Starts the toast-then-finish sequence in mHandler.
            Message msg = new Message();
            msg.what = 0;
            mHandler.sendMessage(msg);
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onAdFailure(ad, code);
            }
            LogPrinter.i("Appcoach", VideoPlayerActivity.this.getClass().getSimpleName() + " :SDK send onAdFail callback");
        }

        @Override
        public void onAdClose(AbsAdView ad) {
            LogPrinter.i(TAG, "onAdClose: ");
            if (mCustomerAdListener != null) {
                mCustomerAdListener.onAdClose(ad);
            }
            LogPrinter.i("Appcoach", VideoPlayerActivity.this.getClass().getSimpleName() + " :SDK send onAdClose callback");
        }
    };

    private VideoEndcardBuilder.CloseListener mBackButtonClickedListener = new VideoEndcardBuilder.CloseListener() {
        @Override
        public void onClose() {
            finish();
        }
    };
    /**
     * While true, onBackPressed ignores Back. loadAd sets it from the rewarded flag, and
     * onAdCompleted clears it.
     */
    private boolean isNotBack = false;
    private boolean mIsRewarded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features and flags are set before super.onCreate and setContentView, because
        // Android requires requestWindowFeature to come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);

        mVideoPlayerProxy = new VideoEndcardBuilder(this);
        mVideoPlayerProxy.setAdListener(mAdListener);
        mVideoPlayerProxy.setCloseListener(mBackButtonClickedListener);

        View playerView = mVideoPlayerProxy.getRootView();
        ViewTreeObserver observer = playerView.getViewTreeObserver();
        // This listener is never removed. mDelayRegisterData makes sure it loads only once.
        observer.addOnGlobalLayoutListener(this);

        setContentView(playerView);
        load();
    }

    /**
     * A VideoAds extra delays loading until onGlobalLayout. Any other extra, or none, loads now.
     * With no intent, nothing loads.
     */
    private void load() {
        if (getIntent() != null) {
            Serializable serializable = getIntent().getSerializableExtra("video_ads");
            if (serializable == null || (!(serializable instanceof VideoAds))) {
                loadAd();
            } else {
                mDelayRegisterData = true;
            }
        }
    }

    private void loadAd() {
        if (getIntent() != null) {
            int slotId = getIntent().getIntExtra("slotId", 0);

            VideoAds videoAds = null;
            Serializable serializable = getIntent().getSerializableExtra("video_ads");
            if (serializable != null && serializable instanceof VideoAds) {
                videoAds = (VideoAds) serializable;
            } else if (VideoAdCache.getInstance(this).isEnabled()) {
                videoAds = VideoAdCache.getInstance(this).pollVideoAd(slotId);

                if (mCustomerAdListener != null) {
                    mCustomerAdListener.onAdLoaded(null);
                }
                LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdLoad callback");
            }

            boolean autoJump = getIntent().getBooleanExtra("auto_jump", false);
            // Defaults when extras are absent: show_type 10, endcard_direction 1, a download line
            // shown, rewarded true, index 0 and slotId 0.
            int showType = getIntent().getIntExtra("show_type", 10);
            int endcardDirection = getIntent().getIntExtra("endcard_direction", 1);
            boolean isShowDownLoadLine = getIntent().getBooleanExtra("is_show_downloadline", true);

            mIsRewarded = getIntent().getBooleanExtra("rewarded", true);

            int position = getIntent().getIntExtra("index", 0);
            mVideoPlayerProxy.loadEndcardWithOptions(autoJump, endcardDirection, position, videoAds,
                    slotId, showType, getIntent().getStringExtra("endcard_install_text"),
                    true, isShowDownLoadLine);

            // For a rewarded ad Back stays blocked until completion. The same flag is passed to
            // hideCloseButton.
            isNotBack = mIsRewarded;
            mVideoPlayerProxy.hideCloseButton(mIsRewarded);
        }
    }

    /**
     * Looks up the string resource by name. When the id is 0, it falls back to a literal chosen by
     * locale.
     */
    protected String getToastText() {
        int id = OfferwallHelper.getResourceId(this, "string", "appcoach_data_fail_tip");
        if (id != 0) {
            return getResources().getString(id);
        } else {
            return OfferwallHelper.isChineseLocale() ? "重新加载" : "please try again!";
        }
    }

    public static void registerOnAppcoachAdListener(OnAppcoachAdListener listener) {
        mCustomerAdListener = listener;
    }

    /**
     * Clearing the flag after loadAd means later layout passes do nothing, even though the
     * listener stays registered.
     */
    @Override
    public void onGlobalLayout() {
        if (mDelayRegisterData) {
            loadAd();
            mDelayRegisterData = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Sends onAdClose(null) on every destroy, in addition to any onAdClose relayed from the
        // player.
        super.onDestroy();
        if (mCustomerAdListener != null) {
            mCustomerAdListener.onAdClose(null);
        }
    }

    @Override
    public void onBackPressed() {
        if (!isNotBack) {
            super.onBackPressed();
        }
    }
}
