/*
 * Shows a video ad in a FrameLayout: a VideoPlayerLayout fills the view, with a countdown text and
 * a skip label in the top-right corner and an ad-detail label and a full-screen toggle icon in the
 * bottom-right corner. Ad events from the player arrive at innerAdListener and are passed on to
 * the OnPasterVideoAdListener with this view as their source. Taps on the overlays go through one
 * shared click listener. registerData hands VideoAds models to the player, and openAd opens the
 * click-through URL of the ad the player reports. The constructor loads both toggle drawables
 * before initViews, because initViews sets the icon from them.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.VideoAdCache;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.abs.VideoAdView;

public class VideoPasterView extends VideoAdView {
    private VideoPlayerLayout videoPlayerLayout;
    private TextView skipButton;
    private TextView timeTextView;
    private ImageView fullButton;
    private TextView adDetailTextView;

    private Drawable shrinkScreenDrawable;
    private Drawable fullScreenDrawable;

    /**
     * Starts false, so the first icon shown is fullScreenDrawable. Only a tap on fullButton
     * changes it; the view never resizes itself and only reports the new state to the listener.
     */
    private boolean isFullScreen;

    /**
     * setOnPasterVideoAdListener also stores this object in the inherited adListener field.
     */
    private OnPasterVideoAdListener onPasterVideoAdListener;
    /**
     * One instance serves skipButton, adDetailTextView and fullButton, and tells them apart by
     * comparing the view reference.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == fullButton) {
                // The state flips before the icon and the callback use it. Starting from false,
                // the first tap sets true, shows the shrink icon and sends
                // onFullButtonClicked(this, true).
                isFullScreen = !isFullScreen;
                updateFullButtonImage();

                if (onPasterVideoAdListener != null) {
                    onPasterVideoAdListener.onFullButtonClicked(VideoPasterView.this, isFullScreen);
                }
                LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onFullButtonClicked callback");
            } else if (v == skipButton) {
                if (onPasterVideoAdListener != null) {
                    onPasterVideoAdListener.onSkipAdButtonClicked(VideoPasterView.this);
                }
                LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onSkipAdButtonClicked callback");
            } else if (v == adDetailTextView) {
                // openAd runs before the callback, so the ad opens even when no listener is set.
                openAd();
                if (onPasterVideoAdListener != null) {
                    onPasterVideoAdListener.onAdDetailButtonClicked(VideoPasterView.this);
                }
                LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdDetailButtonClicked callback");
            }
        }
    };

    /**
     * Receives the remaining duration from the player and writes it as a bare number, so 15 shows
     * as "15". This replaces the player's own time view, which initViews hides.
     */
    private VideoPlayerLayout.PlayDurationListener playDurationListener=new VideoPlayerLayout.PlayDurationListener() {
        @Override
        public void onPlayDurationChanged(int durationLeft) {
            timeTextView.setText("" + durationLeft);
        }
    };

    /**
     * Relays each player event to onPasterVideoAdListener, with this view in place of the ad
     * argument the player passes. Each relay is logged, even when no listener is set.
     */
    private OnAppcoachAdListener innerAdListener = new OnAppcoachAdListener() {


        @Override
        public void onAdLoaded(AbsAdView ad) {
            if (onPasterVideoAdListener != null) {
                onPasterVideoAdListener.onAdLoaded(VideoPasterView.this);
            }
            LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdLoaded callback");
        }

        @Override
        public void onAdError(AbsAdView ad) {
            if (onPasterVideoAdListener != null) {
                onPasterVideoAdListener.onAdError(VideoPasterView.this);
            }
            LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdError callback");
        }

        // Disappear events from the player stop here and are not relayed.
        @Override
        public void onDisappear(AbsAdView ad) {
        }

        @Override
        public void onAdClick(AbsAdView ad) {
            if (onPasterVideoAdListener != null) {
                onPasterVideoAdListener.onAdClick(VideoPasterView.this);
            }
            LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdClick callback");
        }

        @Override
        public void onAdAppeared(AbsAdView ad) {
            if (onPasterVideoAdListener != null) {
                onPasterVideoAdListener.onAdAppeared(VideoPasterView.this);
            }
            LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdAppeared callback");
        }

        @Override
        public void onAdCompleted(AbsAdView ad) {
            if (onPasterVideoAdListener != null) {
                onPasterVideoAdListener.onAdCompleted(VideoPasterView.this);
            }
            LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdCompleted callback");
        }

        @Override
        public void onAdFailure(AbsAdView ad, int code) {
            if (onPasterVideoAdListener != null) {
                onPasterVideoAdListener.onAdFailure(VideoPasterView.this, code);
            }
            LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdFailure callback");
        }

        @Override
        public void onAdClose(AbsAdView ad) {
            if (onPasterVideoAdListener != null) {
                onPasterVideoAdListener.onAdClose(VideoPasterView.this);
            }
            LogPrinter.i("Appcoach", VideoPasterView.this.getClass().getSimpleName() + " :SDK send onAdClose callback");
        }
    };

    /**
     * The two-argument constructor passes -1 as defStyleAttr. The drawables must be loaded before
     * initViews, because initViews calls updateFullButtonImage, which reads them.
     */
    public VideoPasterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        shrinkScreenDrawable = OfferwallHelper.loadAssetDrawable(getContext(), "video_player_shrinkscreen.png");
        fullScreenDrawable = OfferwallHelper.loadAssetDrawable(getContext(), "video_player_fullscreen.png");
        initViews();
    }

    public VideoPasterView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public VideoPasterView(Context context) {
        this(context, null);
    }

    @Override
    protected <T extends AbsAdModel> void registerData(T data) {
        // Any model that is not VideoAds is ignored.
        if (data != null && data instanceof VideoAds) {
            VideoAds videoAds = (VideoAds) data;
            // clear the first line icon's view tracking, if the first ad has one, before handing
            // the ads to the player
            if (videoAds.getVideoAd().size() > 0 && videoAds.getVideoAd().get(0).getLineIcon().size() > 0) {
                videoAds.getVideoAd().get(0).getLineIcon().get(0).setIconVieweTracking("");
            }
            // The whole model goes to the player, not only the first ad.
            videoPlayerLayout.registerData(data);
        }
    }

    private void initViews() {
        videoPlayerLayout = new VideoPlayerLayout(getContext());
        // Autoplay is on and the end card is off. The player's time view is hidden because
        // timeTextView shows the countdown instead.
        videoPlayerLayout.setAutoPlayVideo(true);
        videoPlayerLayout.setForbidEndCard(true);
        videoPlayerLayout.setTimeViewVisiable(false);
        videoPlayerLayout.setOnPlayDurationChangedListener(playDurationListener);
        videoPlayerLayout.setOnAppcoachAdListener(innerAdListener);

        // The player's progress bar is turned off whenever the video cache is enabled.
        videoPlayerLayout.setForbidProgressBar(VideoAdCache.getInstance(getContext()).isEnabled());

        // The player is added first so the overlays added after it draw on top in the FrameLayout.
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(videoPlayerLayout, playerParams);

        // The top-right row holds the countdown and then the skip label.
        LinearLayout skipTimeLayout = new LinearLayout(getContext());
        skipTimeLayout.setGravity(Gravity.CENTER_VERTICAL);
        skipTimeLayout.setOrientation(LinearLayout.HORIZONTAL);

        timeTextView = new TextView(getContext());
        timeTextView.setTextColor(Color.WHITE);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        skipTimeLayout.addView(timeTextView, timeParams);

        skipButton = new TextView(getContext());
        skipButton.setText("去广告");
        skipButton.setTextColor(Color.WHITE);
        skipButton.setOnClickListener(clickListener);
        timeParams.setMargins(OfferwallHelper.dpToPx(getContext(), 10.0F), 0, 0, 0);
        skipTimeLayout.addView(skipButton, timeParams);

        FrameLayout.LayoutParams topRightParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        topRightParams.gravity = Gravity.TOP | Gravity.RIGHT;
        // p (10dp) is the top margin of the top row and the padding of the detail label. m (15dp)
        // is the right margin of the top row and of the toggle icon.
        int p = OfferwallHelper.dpToPx(getContext(), 10.0F);
        int m = OfferwallHelper.dpToPx(getContext(), 15.0F);
        topRightParams.setMargins(0, p, m, 0);
        addView(skipTimeLayout, topRightParams);

        LinearLayout bottomLayout = new LinearLayout(getContext());
        bottomLayout.setGravity(Gravity.CENTER_VERTICAL);
        bottomLayout.setOrientation(LinearLayout.HORIZONTAL);

        adDetailTextView = new TextView(getContext());
        adDetailTextView.setText("广告详情");
        adDetailTextView.setOnClickListener(clickListener);
        adDetailTextView.setTextColor(Color.WHITE);
        adDetailTextView.setPadding(p, p, p, p);
        bottomLayout.addView(adDetailTextView, timeParams);

        int sidePadding = OfferwallHelper.dpToPx(getContext(), 5.0F);
        fullButton = new ImageView(getContext());
        fullButton.setOnClickListener(clickListener);
        fullButton.setPadding(sidePadding, 0, sidePadding, 0);
        updateFullButtonImage();
        // The toggle icon is a 28dp square with 5dp of horizontal padding.
        int s = OfferwallHelper.dpToPx(getContext(), 28.0F);
        LinearLayout.LayoutParams fullParams = new LinearLayout.LayoutParams(s, s);
        fullParams.setMargins(0, 0, m, 0);
        bottomLayout.addView(fullButton, fullParams);

        FrameLayout.LayoutParams bottomRightParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        bottomRightParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        addView(bottomLayout, bottomRightParams);
    }

    /**
     * In full-screen state it shows the shrink icon, otherwise the full-screen icon.
     */
    private void updateFullButtonImage() {
        if (isFullScreen) {
            fullButton.setImageDrawable(shrinkScreenDrawable);
        } else {
            fullButton.setImageDrawable(fullScreenDrawable);
        }
    }

    /**
     * The same object is stored in the inherited adListener field, so both fields hold one
     * listener.
     */
    public void setOnPasterVideoAdListener(OnPasterVideoAdListener onPasterVideoAdListener) {
        this.onPasterVideoAdListener = onPasterVideoAdListener;
        this.adListener = this.onPasterVideoAdListener;
    }

    /**
     * Ignores its argument. Listeners must be set through setOnPasterVideoAdListener.
     */
    @Deprecated
    @Override
    public void setOnAppcoachAdListener(OnAppcoachAdListener onAppcoachAdListener) {
    }

    public OnPasterVideoAdListener getOnPasterVideoAdListener() {
        return onPasterVideoAdListener;
    }

    public TextView getSkipButton() {
        return skipButton;
    }

    public TextView getTimeTextView() {
        return timeTextView;
    }

    public ImageView getFullButton() {
        return fullButton;
    }

    public TextView getAdDetailTextView() {
        return adDetailTextView;
    }

    /**
     * Only the drawables that are not null replace the current ones. The icon on screen stays the
     * same until updateFullButtonImage runs again on the next toggle tap.
     */
    public void setFullButtonImage(int resIdOfShrinkScreen, int resIdOfFullScreen) {
        Drawable shrinkDrawable = getResources().getDrawable(resIdOfShrinkScreen);
        Drawable fullDrawable = getResources().getDrawable(resIdOfFullScreen);
        if (shrinkDrawable != null) {
            this.shrinkScreenDrawable = shrinkDrawable;
        }

        if (fullDrawable != null) {
            this.fullScreenDrawable = fullDrawable;
        }
    }

    /**
     * Uses the ad the player reports and does nothing when it is null. The inherited down and up
     * coordinates are joined by QueryParams and appended to the click-through URL, which is opened
     * with the ad id.
     */
    public void openAd() {
        VideoAd videoAd = videoPlayerLayout.getMayBePlayVideoAd();
        if (videoAd != null) {
            String params = QueryParams.joinParams("down.x=" + downX, "down.y=" + downY, "up.x=" + upX, "up.y=" + upY);
            OfferwallHelper.openOfferwall(getContext(), this, videoAd.getVideoClickThroughUrl() + params, videoAd.getAdId());
        }
    }

    /**
     * hideLoading is posted to the view's message queue, so it runs on the UI thread. The
     * superclass handling runs at once, before the posted task.
     */
    @Override
    public void onFailure(Request request, final int errorCode, String desc) {
        post(new Runnable() {
            @Override
            public void run() {
                videoPlayerLayout.hideLoading();
            }
        });
        super.onFailure(request, errorCode, desc);
    }

    /**
     * The listener goes straight to the player. A call made before initViews has created the
     * player is dropped.
     */
    @Override
    public void setOnAppcoachVideoAdListener(OnAppcoachVideoAdListener listener) {
        if (videoPlayerLayout != null) {
            videoPlayerLayout.setOnAppcoachVideoAdListener(listener);
        }
    }
}
