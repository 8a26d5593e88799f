/*
 * Adapts the InterstitialCKAD singleton to the CKAdAdapter callbacks. Each constructor runs
 * initSdk, which initializes the singleton with the app id and installs a listener that turns its
 * show, fail, close, success and click events into the matching onCk* calls. The loadSuccess flag
 * links the steps: loadAd clears it, only the listener's onLoadSuccess sets it, and showAd checks
 * it to decide between showing and loading again.
 */
package com.ck.sdk;

import android.app.Activity;

import com.ck.sdk.aa.InterstitialCKAD;
import com.ck.sdk.aa.interfaces.InsAdCKSDKListener;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.utils.LogUtil;

import java.util.HashMap;

public class CKHDInterstitialAdSDKIMPL extends CKAdAdapter {

    protected static final String TAG = CKHDInterstitialAdSDKIMPL.class.getSimpleName();
    /**
     * Read from the "key" entry of the ad parameters; the one-argument constructor leaves it null,
     * and initSdk passes it on as is.
     */
    private String CKHD_APPID;
    private boolean loadSuccess;
    private Activity mContext;

    public CKHDInterstitialAdSDKIMPL(Activity context) {
        initSdk(context);
    }

    public CKHDInterstitialAdSDKIMPL(Activity context, HashMap<String, String> adParamsmap) {
        this.mContext = context;
        CKHD_APPID = adParamsmap.get("key");
        initSdk(context);
    }

    public void initSdk(Activity ac) {
        this.mContext = ac;
        LogUtil.iT(TAG, "initSdk");
        LogUtil.iT(TAG, "context==" + ac);
        InterstitialCKAD.getInstance().initSDK(ac, CKHD_APPID);

        InterstitialCKAD.getInstance().setmAdCKSDKListener(new InsAdCKSDKListener() {
            //显示广告
            @Override
            public void onShowAd() {
                LogUtil.iT(TAG, "onShowAd");
                onCkShowAd();
            }

            //加载广告失败
            @Override
            public void onLoadFail(String errMeg) {
                LogUtil.iT(TAG, "onLoadFail");
                // Forwards the fixed reason "onLoadFail"; the errMeg text received here is only
                // logged by name, not passed on.
                onCkLoadFail("onLoadFail");
            }

            //广告关闭
            @Override
            public void onCloseAd() {
                LogUtil.iT(TAG, "onCloseAd");
                onCkCloseAd();
            }

            //加载广告成功
            @Override
            public void onLoadSuccess() {
                LogUtil.iT(TAG, "onLoadSuccess");
                // Set before onCkLoadSuccess, so a caller that reacts to that callback by calling
                // showAd already sees the ad as loaded.
                loadSuccess = true;
                onCkLoadSuccess();
            }

            //点击广告
            @Override
            public void onClickAd() {

                LogUtil.iT(TAG, "onClickAd");
                onCkClick();
            }
        });


    }


    @Override
    public void loadAd(int adType) {
        LogUtil.iT(TAG, "调用loadAd");
        // Cleared before each request so that a success from an earlier load cannot let showAd
        // show while this new load is still pending or has failed.
        loadSuccess = false;
        InterstitialCKAD.getInstance().loadAd();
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
        // Without a completed load, the call starts a new load instead of showing, so the caller
        // gets load callbacks rather than a show.
        if (loadSuccess) {
            InterstitialCKAD.getInstance().showAd();
        } else {
            //状态不对重新加载
            loadAd(type);
        }
    }


}
