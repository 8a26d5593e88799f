/*
 * Wraps an ImageAdBannerView as a banner adapter. The constructor creates the view, forwards its
 * failure, close and appearance callbacks to onCkLoadFail, onCkCloseAd and onCkLoadSuccess, and
 * starts a load at once; loadAdBanner later puts the view into the host container and loads again.
 */
package com.ck.sdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.view.AbsAdView;
import com.jalvaren.sdk.view.ImageAdBannerView;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.LogUtil;

import java.util.HashMap;

public class JalvarenBannerAdSDK extends CKAdAdapter {
    private static final String TAG = JalvarenBannerAdSDK.class.getSimpleName();
    private Activity mContext;
    ViewGroup bannerContainer;
    ImageAdBannerView imageAdBannerView;

    /**
     * Slot used by both loads; the params constructor replaces it with "bannerID".
     */
    private int bannerSlotId = 2;


    public JalvarenBannerAdSDK(Activity ctx){
        mContext=ctx;
        initBanner();
    }

    public JalvarenBannerAdSDK(Activity ctx, HashMap<String,String> params){
        mContext=ctx;
        // params must be non-null, and a non-numeric "bannerID" makes parseInt throw before the
        // view exists.
        if(params.get("bannerID")!=null) bannerSlotId=Integer.parseInt(params.get("bannerID"));
        initBanner();

    }

    private void initBanner(){
        LogUtil.iT(TAG, "new ImageAdBannerView");
        imageAdBannerView = new ImageAdBannerView(mContext);
        // Only failure, close and appearance reach the adapter; success is reported when the ad
        // appears, not when it loads, and the other callbacks only log.
        imageAdBannerView.setOnAppcoachAdListener(new OnAppcoachAdListener() {
            @Override
            public void onAdLoaded(AbsAdView adView) {
                LogUtil.iT(TAG, "onAdLoaded");
            }

            @Override
            public void onAdFailure(AbsAdView adView, int code) {
                LogUtil.iT(TAG, "onAdFailure");
                onCkLoadFail("noAd");
            }

            @Override
            public void onAdError(AbsAdView adView) {
                LogUtil.iT(TAG, "onAdError");
            }

            @Override
            public void onAdCompleted(AbsAdView adView) {
                LogUtil.iT(TAG, "onAdCompleted");
            }

            @Override
            public void onAdClose(AbsAdView adView) {
                LogUtil.iT(TAG, "onAdClose");
                onCkCloseAd();
            }

            @Override
            public void onAdClick(AbsAdView adView) {
                LogUtil.iT(TAG, "onAdClick");
            }

            @Override
            public void onAdAppeared(AbsAdView adView) {
                LogUtil.iT(TAG, "onAdAppeared");
                onCkLoadSuccess();
            }

            @Override
            public void onDisappear(AbsAdView adView) {
                LogUtil.iT(TAG, "onDisappear");
            }
        });
        // 1 means landscape and 0 portrait; the 5 is passed through as given.
        int oritation = (CommonUtil.isLandscape(mContext)) ? 1 : 0;//横屏竖屏
        LogUtil.iT(TAG, "bannerSlotId=" + bannerSlotId);
        LogUtil.iT(TAG, "oritation=" + oritation);
        LogUtil.iT(TAG, "imageAdBannerView.loadAd");
        imageAdBannerView.loadAd(bannerSlotId, 5, oritation);
    }

    @Override
    public void loadAdBanner(ViewGroup rl) {
        LogUtil.iT(TAG,"loadAdBanner");
        bannerContainer = rl;
        if(bannerContainer!=null) {
            // Clearing first detaches the banner if it was already in this container, so its
            // parent becomes null and it is added back. If it sits in another container the parent
            // stays set, nothing is added, and this container is left empty.
            bannerContainer.removeAllViews();
            ViewParent parent = imageAdBannerView.getParent();
            if (parent == null) {
                bannerContainer.addView(imageAdBannerView);
                int oritation = (CommonUtil.isLandscape(mContext)) ? 1 : 0;//横屏竖屏
                imageAdBannerView.loadAd(bannerSlotId, 5, oritation);
            }else {
                LogUtil.iT(TAG,"父控件不为空");
            }
        } else {
            LogUtil.iT(TAG, "bannerContainer is null");
            // A null container is reported as a load failure instead of throwing.
            onCkLoadFail("bannerContainer is null");
        }
    }
}
