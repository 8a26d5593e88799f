/*
 * Drives one ImageFullScreenActivity pop ad, created in initSdk with a 280 by 280 dp size. loadAd
 * clears the two once-flags, then either reports success at once when the pop ad already holds a
 * ready ad, or attaches the listener field and requests an ad for the slot with the current
 * orientation. The listener passes loaded, failure, close and click events on to the CK callbacks,
 * while showAd shows a ready ad or falls back to loadAd.
 */
package com.ck.sdk;

import android.app.Activity;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.view.AbsAdView;
import com.jalvaren.sdk.view.ImageFullScreenActivity;
import com.ck.sdk.aa.floatview.utils.DensityUtil;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.LogUtil;

import java.util.HashMap;

/**
 * Interstitial adapter over the Jalvaren full-screen image ad. Each load reports success or
 * failure to the CK callbacks at most once.
 */
public class JalvarenInterstitialAdSDK extends CKAdAdapter {

    protected static final String TAG = JalvarenInterstitialAdSDK.class.getSimpleName();

    private Activity mContext;

    private ImageFullScreenActivity mPopAd;


    /**
     * Both once-flags are reset at the start of every loadAd, so the guard counts per load
     * request, not per adapter.
     */
    private boolean hasLoadFailCallback = false;

    private boolean hasLoadSucCallback = false;

    /**
     * Slot used in the request; stays 3 unless the parameters carry "InstlID".
     */
    int instSlotId = 3;

    public JalvarenInterstitialAdSDK(Activity context) {
        this.mContext = context;
        initSdk(context);
    }

    public JalvarenInterstitialAdSDK(Activity context, HashMap<String, String> adParamsmap) {
        this.mContext = context;
        if (adParamsmap.get("InstlID") != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric "InstlID", which
            // escapes the constructor before initSdk runs.
            instSlotId = Integer.parseInt(adParamsmap.get("InstlID"));
        }
        initSdk(context);
    }

    public void initSdk(Activity ac) {
        this.mContext = ac;
        LogUtil.iT(TAG, "initSdk");
        mPopAd = new ImageFullScreenActivity(mContext, true);
        mPopAd.setCustomeSize(DensityUtil.dip2px(mContext, 280), DensityUtil.dip2px(mContext, 280));
    }


    @Override
    public void loadAd(int adType) {
        LogUtil.iT(TAG, "loadAd");

        hasLoadFailCallback = false;
        hasLoadSucCallback = false;
        int isLandscape;
        // The request takes the orientation as an int: 1 for landscape, 0 otherwise.
        if (CommonUtil.isLandscape(mContext)) {
            isLandscape = 1;
        } else {
            isLandscape = 0;
        }
        // With an ad already cached, success is reported without a new request and without
        // re-attaching the listener.
        if (mPopAd.theAdIsReady()) {
            LogUtil.iT(TAG, "已经有广告缓存");
            onCkLoadSuccess();
        } else {
            mPopAd.setOnAppocachsAdListener(onAppcoachAdListener);
            mPopAd.setRequestParams(instSlotId, isLandscape, -1, false);
        }
    }

    /**
     * @param position 广告顺序
     * @param adType   广告类型
     */
    @Override
    @Deprecated
    public void loadAd(int adType, int position) {
        //这里是强制调用
        loadAd(adType);
    }

    @Override
    public void showAd(int type) {
        LogUtil.iT(TAG, "调用showAd");
        LogUtil.iT(TAG, "isReady=" + mPopAd.theAdIsReady());
        // Only a ready ad is shown; otherwise a fresh load starts, and the caller learns the
        // result through the load callbacks.
        if (mPopAd != null && mPopAd.theAdIsReady()) {
            mPopAd.show();
        } else {
            //失败 继续加载广告
            loadAd(type);
        }
    }


    /**
     * As a field initializer it exists before the constructor body runs, so it is never null when
     * loadAd attaches it. Only onAdLoaded and onAdFailure report load results; onAdError,
     * onAdCompleted and onAdAppeared only log, while close and click are forwarded every time they
     * fire.
     */
    OnAppcoachAdListener onAppcoachAdListener = new OnAppcoachAdListener() {

        @Override
        public void onDisappear(AbsAdView adView) {
        }


        @Override
        public void onAdLoaded(AbsAdView adView) {
            LogUtil.iT(TAG, "onAdLoaded");
            if (!hasLoadSucCallback) {
                hasLoadSucCallback = true;
                onCkLoadSuccess();
            }
        }


        @Override
        public void onAdFailure(AbsAdView adView, int errorCode) {
            LogUtil.iT(TAG, "onAdFailure");
            if (!hasLoadFailCallback) {
                hasLoadFailCallback = true;
                onCkLoadFail("onAdFailure");
            }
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

            onCkClick();
        }


        @Override
        public void onAdAppeared(AbsAdView adView) {

            LogUtil.iT(TAG, "onAdAppeared");

        }
    };

}
