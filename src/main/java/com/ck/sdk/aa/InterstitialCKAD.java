/*
 * Drives interstitial ads as a singleton: initSDK stores the Activity and signId, loadAd prepares
 * one ad, and showAd displays it in a BaseWebViewDialog. Ads arrive from CkAdApiClient.getCkAd in
 * batches of adCount, and nowAdIndex marks the last shown entry. loadAd preloads the next entry in
 * the batch and asks for a new batch once the batch is used up. Preloading loads the resource's f
 * URL into a BaseWebView whose loadState callback reports success or failure to the listener, and
 * each step queues an analytics event through CkEventTool. A listener must be set before loading,
 * because loadSuccess only turns true inside onLoadSuccess when one exists.
 */
package com.ck.sdk.aa;

import android.app.Activity;

import com.ck.sdk.aa.bean.ResponseResult;
import com.ck.sdk.aa.callback.GsonCallback;
import com.ck.sdk.aa.database.event.CkEventTool;
import com.ck.sdk.aa.http.CkAdApiClient;
import com.ck.sdk.aa.interfaces.InsAdCKSDKListener;
import com.ck.sdk.aa.util.LogUtil;
import com.ck.sdk.aa.widget.BaseWebView;
import com.ck.sdk.aa.widget.BaseWebViewDialog;

import java.util.ArrayList;

import okhttp3.Call;

/**
 * 插屏广告入口
 */
public class InterstitialCKAD {
    private static final String TAG = InterstitialCKAD.class.getSimpleName();
    private InsAdCKSDKListener mAdCKSDKListener;
    private static InterstitialCKAD instance;
    private String signId;
    public static final String TYPEINST = "0";

    /**
     * Last parsed batch reply; on a success code its resource list replaces resources.
     */
    protected ResponseResult response;//保存响应

    /**
     * The preloaded view handed to the dialog in showAd; each preload replaces it.
     */
    private BaseWebView baseWebView;

    private Activity mContext;

    /**
     * True between a successful preload and the next showAd or failure; while it is true, loadAd
     * reports success again without reloading.
     */
    private boolean loadSuccess;


    /**
     * The number of ads asked of getCkAd with every new batch request.
     */
    private int adCount = 2;

    //广告数据列表
    public ArrayList<ResponseResult.Resource> resources = new ArrayList<>();
    /**
     * Index of the last shown entry in resources; -1 means no entry of the current batch has been
     * shown yet.
     */
    private int nowAdIndex = -1;//记录当前广告下标
    /**
     * Entry loaded into baseWebView; showAd uses its b as the event resource id and passes it to
     * the dialog.
     */
    private ResponseResult.Resource resource;//标记当前准备加载的广告资源数据

    private InterstitialCKAD() {

    }

    public static InterstitialCKAD getInstance() {
        if (instance == null) {
            instance = new InterstitialCKAD();
        }
        return instance;
    }

    public void setmAdCKSDKListener(InsAdCKSDKListener mAdCKSDKListener) {
        this.mAdCKSDKListener = mAdCKSDKListener;
    }

    /**
     * 初始化
     */
    public void initSDK(Activity context, String signId) {
        CKADPlatFromSDK.getInstance().initAdSdk(context, signId);
        this.signId = signId;
        this.mContext = context;
    }


    //加载广告
    public void loadAd() {
        LogUtil.iT(TAG, "nowAdIndex=" + this.nowAdIndex);
        LogUtil.iT(TAG, "resources.size()=" + this.resources.size());
        if (loadSuccess) {//直接标记加载成功
            onLoadSuccess();
        } else if ((resources.size() - 1) > nowAdIndex) {//一组广告中有下一个广告
            preLoadWebview(resources.get(nowAdIndex + 1));
        } else {//请求新的广告
            CkEventTool.setAdRequest(TYPEINST);//设置广告请求事件
            CkAdApiClient.getCkAd(CKADPlatFromSDK.AD_TYPE_INS, signId, adCount, new GsonCallback() {
                @Override
                public void onResponse(ResponseResult response, int id) {
                    InterstitialCKAD.this.response = response;
                    LogUtil.iT(TAG, "onResponse");
                    LogUtil.iT(TAG, "InterstitialCKAD.this.response.result.a" + InterstitialCKAD.this.response.result.a);
                    LogUtil.iT(TAG, "resources.size:" + InterstitialCKAD.this.response.resource.size());
                    // SUCCUSS_CODE is the only code treated as success. Any other code passes the
                    // server message b to onLoadFail.
                    if (response.result.a == CkAdApiClient.SUCCUSS_CODE) {
                        //解析数据
                        resources = InterstitialCKAD.this.response.resource;
                        // Reset so the fresh batch starts at index 0. An empty batch goes to
                        // preLoadWebview as null, which reports a load failure.
                        nowAdIndex = -1;
                        preLoadWebview(resources.isEmpty() ? null : resources.get(nowAdIndex + 1));
                    } else {
                        onLoadFail(response.result.b);
                    }
                }

                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.iT(TAG, "onError");
                    onLoadFail("network err");
                }
            });
        }

    }


    //预加载webview
    private void preLoadWebview(final ResponseResult.Resource resource) {
        if (resource == null) {
            onLoadFail("data err");
        } else {
            this.resource = resource;
            //广告链接加载到webview
            baseWebView = new BaseWebView(mContext) {
                @Override
                public void loadState(boolean isSuccess) {
                    if (isSuccess) {
                        CkEventTool.setAdLoadSuccess(resource.b, TYPEINST);
                        InterstitialCKAD.this.onLoadSuccess();
                    } else {
                        CkEventTool.setAdLoadFail(resource.b, TYPEINST);
                        InterstitialCKAD.this.onLoadFail("网页加载失败");
                    }
                }
            };
            CkEventTool.setAdLoad(resource.b, TYPEINST);//统计准备广告资源
            baseWebView.loadUrl(resource.f);
        }
    }

    public void showAd() {
        if (loadSuccess) {
            //正常流程
            nowAdIndex++;
            loadSuccess = false;

            onShowAd();//展示广告回调
            CkEventTool.setAdShow(resource.b, TYPEINST);
            BaseWebViewDialog viewDialog = new BaseWebViewDialog(mContext, baseWebView, mAdCKSDKListener, resource);
            viewDialog.show();
        } else {
            LogUtil.iT(TAG, "load fail");
        }

    }


    /**
     * 显示广告回调
     */
    private void onShowAd() {
        if (mAdCKSDKListener != null) {
            mAdCKSDKListener.onShowAd();
        } else {
            LogUtil.iT(TAG, "onShowAD回调对象未设置");
        }
    }


    /**
     * 加载成功回调
     */
    private void onLoadSuccess() {
        if (mAdCKSDKListener != null) {
            loadSuccess = true;
            mAdCKSDKListener.onLoadSuccess();
        } else {
            LogUtil.iT(TAG, "onLoadSuccess回调对象未设置");
        }
    }

    private void onLoadFail(String errMeg) {
        if (mAdCKSDKListener != null) {
            loadSuccess = false;
            mAdCKSDKListener.onLoadFail(errMeg);
        } else {
            LogUtil.iT(TAG, "onLoadFail回调对象未设置");
        }
    }
}
