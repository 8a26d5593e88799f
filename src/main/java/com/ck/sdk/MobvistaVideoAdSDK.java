/*
 * Adapts Mobvista reward video to the CKAdAdapter contract. The constructors set the ids, and then
 * initSdk initialises the SDK and builds an MVRewardVideoHandler whose listener forwards load,
 * show, click and close events to the onCk callbacks. A connectivity receiver is registered once
 * and is unregistered when the host activity is destroyed. loadAd(int) only loads, showAd shows
 * when the handler is ready and otherwise loads, and loadAd(int, int) goes straight to showAd.
 */
package com.ck.sdk;

import android.app.Activity;
import android.content.IntentFilter;

import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.utils.LogUtil;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MVRewardVideoHandler;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.RewardVideoListener;
import com.mobvista.msdk.videocommon.download.NetStateOnReceive;

import java.util.HashMap;
import java.util.Map;

public class MobvistaVideoAdSDK extends CKAdAdapter {

	private Activity mContext;

	private NetStateOnReceive mNetStateOnReceive;
	private static final String TAG = MobvistaVideoAdSDK.class.getSimpleName();
	/**
	 * Set by both constructors. The one-argument constructor sets it only after initSdk has run.
	 */
	private static MobvistaVideoAdSDK instance;
	private MVRewardVideoHandler mMvRewardVideoHandler;
	private String mRewardUnitId = "YOUR_REWARD_UNIT_ID";
	private String mRewardId = "YOUR_REWARD_ID";
	private String appId = "YOUR_APP_ID";
	private String appKey = "YOUR_APP_KEY";

	public MobvistaVideoAdSDK(Activity context) {
		// 默认id

		mContext = context;
		initSdk(context);
		instance = this;
	}
	
	/**
	 * Ids are overridden only when an "appId" entry exists; missing "key", "rewardId" or "videoID"
	 * entries then become null.
	 */
	public MobvistaVideoAdSDK(Activity context, HashMap<String, String> param) {

		mContext = context;
		instance = this;
		if (param != null) {
			if (param.get("appId") != null) {
				appId = param.get("appId");
				appKey = param.get("key");
				mRewardId = param.get("rewardId");
				mRewardUnitId = param.get("videoID");
			}
		}
		initSdk(context);
	}

	public static MobvistaVideoAdSDK getInstance() {
		return instance;
	}

	public void initSdk(Activity context) {
		mContext = context;
		LogUtil.iT(TAG, "initSdk");
		// 1、声明MobVistaSDK 对象
		MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
		// 2、获取Map
		Map<String, String> map = sdk.getMVConfigurationMap(appId, appKey);
		// 3、initialize
		sdk.init(map, mContext);
		// The handler is created only after sdk.init, with the reward unit id chosen in the
		// constructor.
		initHandler();
	}

	@Override
	public void loadAd(int adType) {
		LogUtil.iT(TAG, "loadAd adType=" + adType);
		// Relies on initHandler having created the handler.
		mMvRewardVideoHandler.load();
	}
	

	private void initHandler() {
		try {

			// The null check keeps repeated initSdk calls from registering the receiver twice, but
			// the video handler is replaced on every call.
			if (mNetStateOnReceive == null) {
				mNetStateOnReceive = new NetStateOnReceive();
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
				mContext.registerReceiver(mNetStateOnReceive, filter);
				CKSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
					@Override
					public void onDestroy() {
						// Nulling the field after unregistering lets a later initHandler register
						// a fresh receiver.
						if (mNetStateOnReceive != null) {
							mContext.unregisterReceiver(mNetStateOnReceive);
							mNetStateOnReceive = null;
						}
					}
				});
			}
			mMvRewardVideoHandler = new MVRewardVideoHandler(mContext,
					mRewardUnitId);
			mMvRewardVideoHandler
					.setRewardVideoListener(new RewardVideoListener() {

						@Override
						public void onVideoLoadSuccess() {
							LogUtil.iT(TAG, "onVideoLoadSuccess");
							onCkLoadSuccess();

						}

						@Override
						public void onVideoLoadFail() {
							LogUtil.iT(TAG, "onVideoLoadFail");

							onCkLoadFail("videoLoadFail");
						}

						@Override
						public void onShowFail(String errorMsg) {
							// Show failures are only logged, and no onCk callback is raised.
							LogUtil.iT(TAG, "onShowFail=" + errorMsg);
						}

						@Override
						public void onAdShow() {
							LogUtil.iT(TAG, "onAdShow");
							onCkShowAd();
						}

						// The reward name and amount are only logged, and the close is reported
						// whether or not the video was watched to the end.
						@Override
						public void onAdClose(boolean isCompleteView,
								String RewardName, float RewardAmout) {

							LogUtil.iT(TAG, "reward info :RewardName:"
									+ RewardName + "RewardAmout:" + RewardAmout);
							onCkCloseAd();
						}

						@Override
						public void onVideoAdClicked(String unitId) {
							LogUtil.iT(TAG, "onVideoAdClicked");
							onCkClick();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void loadAd(int adType, int positon) {
		LogUtil.iT(TAG, "调用loadAd adType=" + adType+";position"+positon);
		showAd(adType);

	}

	@Override
	public void showAd(int adType) {
		LogUtil.iT(TAG, "调用showAd");
		// When the video is not ready, this only starts a load, and onVideoLoadSuccess then
		// reports onCkLoadSuccess, so the caller must call showAd again to display it.
		if (mMvRewardVideoHandler.isReady()) {
			mMvRewardVideoHandler.show(mRewardId);
		} else {
			mMvRewardVideoHandler.load();
		}	
	}
	

}
