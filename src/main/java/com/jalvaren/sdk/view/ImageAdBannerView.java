/*
 * Shows a list of image ads as swipeable pages in a fling container, with a page indicator above
 * it, and advances one page at a time on a timer. registerData stores the ads and rebuilds the
 * pages. Each page is an ImageView tagged with its ImageAd. Images load lazily from onLayout and
 * onPageChanged through PageImageCallback. Impressions go through requestManager at most once per
 * ad, guarded by the ad's reported flag. Gestures, visibility changes and detaching from the
 * window stop or restart the timer.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.model.image.ImageAd;
import com.jalvaren.sdk.model.image.ImageAds;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.abs.ImageAdView;

import java.util.ArrayList;

/**
 * 图片广告轮播控件，提供自动滚动
 */
public class ImageAdBannerView extends ImageAdView {
    private Drawable defaultDrawable;
    private PageIndicatorView indicator;
    private AutoFlingView flingView;
    /**
     * Delay in milliseconds: 15 * 1000 = 15000. It is read each time the timer is scheduled, so a
     * new value takes effect from the next scheduling.
     */
    private long autoScrollInterval = 15 * 1000;
    /**
     * Message 1 snaps to the screen after the current one and then reschedules itself. This forms
     * a repeating loop that runs until cancelAutoScroll removes the pending message.
     */
    private Handler scrollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    flingView.snapToScreen(flingView.getCurrentScreen() + 1);
                    scheduleAutoScroll();
                    break;
            }

        }
    };
    /**
     * The last ImageAds given to registerData, used to map a page index to its ad. It stays null
     * until data is registered, and the null checks below cover that case.
     */
    private ImageAds imageAds;
    private OnPageChangedListener pageListener = new OnPageChangedListener() {

        @Override
        public void onPageGestureStart() {
            cancelAutoScroll();
        }

        @Override
        public void onPageGestureMoving(int index) {

        }

        @Override
        public void onPageGestureEnd() {
            scheduleAutoScroll();
        }

        @Override
        public void onPageChanged(int currentPage) {
            // The indicator is updated before any data checks, so it follows the page even when no
            // ad list is set.
            indicator.setSelectIndicator(currentPage);
            View view = flingView.getChildAt(currentPage);
            if ((view != null) && (view instanceof ImageView)) {
                ImageView iv = (ImageView) view;
                if ((imageAds == null) || (imageAds.getImageAdList() == null)) {
                    return;
                }
                if ((currentPage >= 0) && (currentPage < imageAds.getImageAdList().size())) {
                    ImageAd imageAd = imageAds.getImageAdList().get(currentPage);

                    // If this page has no image yet (none, or the default drawable), a load is
                    // started and the impression waits. Otherwise the impression is reported at
                    // most once per ad, and only while visible with a non-empty tracking URL.
                    if ((iv.getDrawable() == null) || (iv.getDrawable() == defaultDrawable)) {
                        // The callback carries currentPage, so the loaded bitmap is applied to the
                        // child at the same index.
                        ImageLoader.getInstance(getContext())
                                .load(imageAd.imageUrl, getWidth(), getHeight(), new PageImageCallback(currentPage));
                    } else {
                        //判断是否已经上报过图片正常展示监测
                        if ((!imageAd.reported) && (getVisibility() == View.VISIBLE)) {
                            if (!TextUtils.isEmpty(imageAd.trackingUrl)) {
                                //上报正常展示监测
                                requestManager.reportImpressionEvent(
                                        imageAd.trackingUrl);
                                imageAd.reported = true;
                                LogPrinter.i("Appcoach1",
                                        "Report Image tracking Event, Tracking Url:" + imageAd.trackingUrl);
                            }
                        }

                    }
                }
            }
        }
    };
    /**
     * One listener is shared by every page, and each page tells it its ad through the view tag.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v){
            if ((v.getTag() != null) && (v.getTag() instanceof ImageAd)) {

                ImageAd imageAd = (ImageAd) v.getTag();
                if (!TextUtils.isEmpty(imageAd.clickUrl)) {
                    // The touch coordinates are fields of the enclosing view. The qualified form
                    // is needed because the local strings shadow those field names.
                    String downX = "down.x=" + ImageAdBannerView.this.downX;
                    String downY = "down.y=" + ImageAdBannerView.this.downY;
                    String upX = "up.x=" + ImageAdBannerView.this.upX;
                    String upY = "up.y=" + ImageAdBannerView.this.upY;
                    // The joined parameters are appended directly to clickUrl; their separators
                    // come from QueryParams.
                    String end = QueryParams.joinParams(downX, downY, upX, upY);
                    OfferwallHelper.openOfferwall(getContext(), ImageAdBannerView.this, imageAd.clickUrl
                            + end);
                }

            }
            // Runs on every click, even when the tag is not an ImageAd or clickUrl is empty.
            notifyAdClick();
        }
    };

    public ImageAdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs in the constructor, so flingView and indicator exist before layout, data or
        // visibility callbacks touch them.
        initViews();
    }

    public ImageAdBannerView(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int count = flingView.getChildCount();
        for (int i = 0; i < count; i++) {
            // The cast holds because addAdView is the only place pages are added, and it adds only
            // ImageViews.
            ImageView iv = (ImageView) flingView.getChildAt(i);
            // Pages that have no image yet (none, or the default drawable) get a load sized to
            // this view's current width and height. onLayout can run many times, so loads repeat
            // until the image is set. Untagged pages and pages with an image are skipped.
            if ((iv == null) || ((iv.getDrawable() != null) && (iv.getDrawable() != defaultDrawable)) || (iv.getTag() == null) || (!(iv.getTag() instanceof ImageAd))) {
                continue;
            }
            ImageLoader.getInstance(getContext())
                    .load(((ImageAd) iv.getTag()).imageUrl, getWidth(), getHeight(), new PageImageCallback(i));
        }
    }

    private void initViews() {
        flingView = new AutoFlingView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flingView.setOnScreenChangedListener(pageListener);
        flingView.setBackgroundColor(Color.TRANSPARENT);

        // flingView is added before the indicator, so the indicator, anchored to the bottom, draws
        // over the pages.
        addView(flingView, lp);

        indicator = new PageIndicatorView(getContext());
        lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;

        addView(indicator, lp);
    }

    @Override
    public void setDefaultDrawable(Drawable defaultDrawable) {
        // The value is stored first, so pages created later by createAdView also receive it.
        this.defaultDrawable = defaultDrawable;
        // Only pages still without an image take the new default drawable; they still count as
        // waiting for their image.
        if ((flingView == null) || (flingView.getChildCount() <= 0)) {
            return;
        }
        int count = flingView.getChildCount();
        for (int i = 0; i < count; i++) {
            ImageView iv = (ImageView) flingView.getChildAt(i);
            if (iv.getDrawable() != null) {
                continue;
            }
            iv.setImageDrawable(defaultDrawable);
        }
    }

    private void scheduleAutoScroll() {
        // Scheduling happens only with two or more pages. Removing the pending message first keeps
        // at most one in the queue, so each call restarts the full delay. For example, with 3
        // pages, a gesture end at time t gives the next snap at t + 15000 ms.
        if (flingView.getChildCount() > 1) {
            scrollHandler.removeMessages(1);
            scrollHandler.sendEmptyMessageDelayed(1, autoScrollInterval);
        }
    }

    private void cancelAutoScroll() {
        scrollHandler.removeMessages(1);
    }

    /**
     * A null or empty list returns early and leaves the current pages and indicator unchanged.
     */
    private synchronized void showAds(ArrayList<ImageAd> adList) {
        if ((adList == null) || (adList.size() == 0)) {
            return;
        }
        // 只有一个广告时隐藏指示器
        indicator.setVisibility((adList.size() <= 1) ? View.INVISIBLE : View.VISIBLE);

        // Clearing the old pages keeps child indexes equal to list indexes. PageImageCallback and
        // onPageChanged rely on that.
        flingView.removeAllViews();
        for (ImageAd ad : adList) {
            addAdView(ad);
        }
        indicator.setIndicatorNumber(adList.size());
    }

    private void addAdView(ImageAd adModel) {
        ImageView iv = createAdView(adModel);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        flingView.addView(iv, flp);
        LogPrinter.i("Appcoach", "getWidth() = " + getWidth() + "----getHeight() = " + getHeight());
    }

    private ImageView createAdView(ImageAd adModel) {
        ImageView iv = new ImageView(getContext());
        // FIT_XY stretches the bitmap to fill the page, ignoring its aspect ratio.
        iv.setScaleType(ImageView.ScaleType.FIT_XY);

        // The tag links the view to its ad for clicks, image loads and getCurrentAdInfo.
        iv.setTag(adModel);
        iv.setOnClickListener(clickListener);

        if (defaultDrawable != null) {
            iv.setImageDrawable(defaultDrawable);
        }

        return iv;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        LogPrinter.i("Appcoach", "image ad --report tracking-visibility = " + visibility);
        if (visibility == View.VISIBLE) {
            scheduleAutoScroll();
        } else {
            cancelAutoScroll();
        }
    }

    @Override
    public Bundle getCurrentAdInfo() {
        // The Bundle holds only the current page's image URL under "url". When the page has no
        // ImageAd tag, the base class answer is returned instead.
        int index = flingView.getCurrentScreen();
        View v = flingView.getChildAt(index);
        if ((v == null) || (v.getTag() == null) || (!(v.getTag() instanceof ImageAd))) {
            return super.getCurrentAdInfo();
        }
        ImageAd ad = (ImageAd) v.getTag();
        Bundle data = new Bundle();
        data.putString("url", ad.imageUrl);
        return data;
    }

    /**
     * Cancelling here stops the handler from snapping a detached view. onAdClose is sent on every
     * detach while a listener is set.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAutoScroll();
        releaseResources();
        if (adListener != null) {
            adListener.onAdClose(this);
            LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdClose callback");
        }
    }

    private void releaseResources() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public <T extends AbsAdModel> void registerData(T data) {
        // Data that is not ImageAds is ignored, yet onAdAppeared below still fires.
        if ((data != null) && ((data instanceof ImageAds))) {
            imageAds = (ImageAds) data;
            showAds(imageAds.getImageAdList());
        }
        if (adListener != null) {
            LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdAppeared callback");
            adListener.onAdAppeared(this);
        }

        // The hasMessages check leaves an already running timer alone instead of restarting its
        // delay.
        if ((getVisibility() == View.VISIBLE) && (!scrollHandler.hasMessages(1))) {
            scheduleAutoScroll();
        }
    }

    @Override
    protected int getRequestMaxNumber() {
        return 5;
    }

    /**
     * Applies a loaded bitmap to the page at a fixed child index and may report that page's
     * impression.
     */
    private class PageImageCallback implements ImageLoader.ImageLoadCallback {
        private int position;

        public PageImageCallback(int position) {
            this.position = position;
        }


        @Override
        public void onSuccess(String url, Bitmap bitmap) {
            ImageView iv = (ImageView) flingView.getChildAt(position);
            if ((iv == null) || (iv.getTag() == null) || (!(iv.getTag() instanceof ImageAd))) {
                return;
            }

            ImageAd imageAd = (ImageAd) iv.getTag();
            if (TextUtils.isEmpty(imageAd.imageUrl)) {
                return;
            }
            // A page rebuilt with another ad while the load was running would fail this check.
            // That keeps a stale bitmap off a different ad.
            if (!(imageAd.imageUrl.equals(url))) {
                return;
            }
            iv.setImageBitmap(bitmap);

            if ((getVisibility() == View.VISIBLE) && (imageAds != null) && (imageAds.getImageAdList() != null)) {
                //上报图片正常展示监测
                // Once per ad, and only with a tracking URL, as onPageChanged reports it.
                if ((imageAds.getImageAdList().indexOf(imageAd) == 0) && (!imageAd.reported)
                        && (!TextUtils.isEmpty(imageAd.trackingUrl))) {

                    requestManager.reportImpressionEvent(imageAd.trackingUrl);
                    imageAd.reported = true;
                    LogPrinter.i("Appcoach",
                            "Report Image tracking Event, Tracking Url:" + imageAd.trackingUrl);
                }
            }
        }

        /**
         * On failure the page keeps the default drawable or none, so the next onLayout or page
         * change starts another load.
         */
        @Override
        public void onFailure(String url) {

        }
    }

    /**
     * No range check is made. A message already queued keeps the old delay until it fires or is
     * removed.
     */
    public void setAutoScrollTime(long autoScrollTime) {
        this.autoScrollInterval = autoScrollTime;
    }

    public long getAutoScrollTime() {
        return autoScrollInterval;
    }

    /**
     * Passes the same three arguments to buildRequest and returns its Request unchanged.
     */
    public Request loadAd(int slotId, int requestNum, int scenes) {
        return buildRequest(slotId, requestNum, scenes);
    }

}
