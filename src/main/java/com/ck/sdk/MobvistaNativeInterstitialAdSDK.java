/*
 * Adapts the Mobvista native ad SDK to the CKAdAdapter interstitial contract. Construction
 * initialises the Mobvista SDK with the app id and key and starts a preload for the unit. loadAd
 * builds a fresh native handler, keeps the first returned Campaign, reports the outcome through
 * the onCk callbacks and preloads again. showAd hands the kept Campaign to
 * NativeInterstitialActivity, which uses the static handler and the static instance to register
 * its view and report closing, so a load must succeed before showAd can display anything.
 */
package com.ck.sdk;

import android.app.Activity;
import android.content.Intent;

import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.utils.LogUtil;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.mobvista.msdk.out.MvNativeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobvistaNativeInterstitialAdSDK extends CKAdAdapter {

	protected static final String TAG = MobvistaNativeInterstitialAdSDK.class
			.getSimpleName();
	/**
	 * Used for SDK initialisation, handler creation and starting NativeInterstitialActivity.
	 */
	private Activity mContext;
	/**
	 * Static so NativeInterstitialActivity can register its view on it; each loadNative call
	 * releases it and replaces it with a new handler.
	 */
	public static MvNativeHandler nativeHandle;
	/**
	 * Set in initSdk, so getInstance returns the adapter initialised most recently;
	 * NativeInterstitialActivity uses it to report the close.
	 */
	private static MobvistaNativeInterstitialAdSDK instance;
	/**
	 * First campaign from the latest non-empty load. It stays null until then, which makes showAd
	 * report a failure. Nothing clears it after a show, so later showAd calls reuse it.
	 */
	private Campaign campaign;
	private String UNIT_ID = "YOUR_UNIT_ID";
	/**
	 * Ad count per template, used both for the load in loadNative and for the preload request.
	 */
	public int BIG_IMG_REQUEST_AD_NUM = 1;
	private String appId = "YOUR_APP_ID";
	private String appKey = "YOUR_APP_KEY";

	public MobvistaNativeInterstitialAdSDK(Activity context) {
		// 默认id
		mContext = context;
		initSdk(context);
		setActivityCallback();

	}

	/**
	 * Ids are overridden only when an "appId" entry exists; a missing "key" or "InstlID" entry
	 * then becomes null. Unlike the one-argument constructor, this one does not register the
	 * onDestroy callback.
	 */
	public MobvistaNativeInterstitialAdSDK(Activity context,
			HashMap<String, String> param) {
		mContext = context;
		if (param != null) {
			if (param.get("appId") != null) {
				appId = param.get("appId");
				appKey = param.get("key");
				UNIT_ID = param.get("InstlID");
			}
		}

		initSdk(context);

	}

	public static MobvistaNativeInterstitialAdSDK getInstance() {
		return instance;
	}

	/**
	 * When the host activity is destroyed, the current native handler is released.
	 */
	private void setActivityCallback() {
		CKSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
			@Override
			public void onDestroy() {
				// the handler only exists once an ad has been loaded
				if (nativeHandle != null) {
					nativeHandle.release();
				}
			}

		});
	}

	/**
	 * The ids must already be set, because both the configuration map and the preload are built
	 * from appId, appKey and UNIT_ID.
	 */
	public void initSdk(Activity context) {
		mContext = context;
		instance = this;
		// 1、声明MobVistaSDK 对象
		MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
		// 2、获取Map
		Map<String, String> map = sdk.getMVConfigurationMap(appId, appKey);
		// 3、initialize
		sdk.init(map, mContext);
		// 4、预加载
		preloadNative();
	}

	@Override
	public void loadAd(int adType) {
		LogUtil.iT(TAG, "loadAd");
		loadNative();
	}

	@Override
	@Deprecated
	public void loadAd(int adType, int position) {
		loadAd(adType);
	}

	@Override
	public void showAd(int type) {

		LogUtil.iT(TAG, "调用showAd");
		// The campaign is passed as a serializable extra, which NativeInterstitialActivity reads
		// back under the same "campaign" key.
		if (campaign != null) {
			Intent intent = new Intent(mContext,
					NativeInterstitialActivity.class);
			intent.putExtra("campaign", campaign);
			mContext.startActivity(intent);
		} else {
			LogUtil.iT(TAG, "广告加载失败");
			onCkLoadFail("广告加载失败");
		}
	}

	private void loadNative() {
		Map<String, Object> properties = MvNativeHandler
				.getNativeProperties(UNIT_ID);
		// The handler being replaced is released with its listener.
		if (nativeHandle != null) {
			nativeHandle.release();
		}
		nativeHandle = new MvNativeHandler(properties, mContext);
		// Uses the same template type and count as preloadNative.
		nativeHandle.addTemplate(new MvNativeHandler.Template(2,
				BIG_IMG_REQUEST_AD_NUM));
		nativeHandle.setAdListener(new MvNativeHandler.NativeAdListener() {

			@Override
			public void onAdLoaded(List<Campaign> campaign, int template) {
				LogUtil.iT(TAG, "onAdLoaded:");
				// An empty or null list reports neither success nor failure, so campaign keeps its
				// previous value.
				if (campaign != null && campaign.size() > 0) {
					MobvistaNativeInterstitialAdSDK.this.campaign = campaign
							.get(0);
					onCkLoadSuccess();
				}
				// Another preload for the unit starts after every loaded response, including an
				// empty one, but not after an error.
				preloadNative();
			}

			@Override
			public void onAdLoadError(String message) {
				LogUtil.iT(TAG, "onAdLoadError:" + message);
				onCkLoadFail(message);
			}

			@Override
			public void onAdFramesLoaded(List<Frame> frames) {
			}

			@Override
			public void onAdClick(Campaign campaign) {
				LogUtil.iT(TAG, "onAdClick:");
				onCkClick();
			}
		});
		nativeHandle.load();
	}

	private void preloadNative() {
		MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
		Map<String, Object> preloadMap = new HashMap<String, Object>();
		// The preload is described by a map of unit id, layout type, image preloading and the
		// serialised template list.
		preloadMap.put("layout_type", 0); // Set native_layout type
											// parameters
		preloadMap.put("unit_id", UNIT_ID); // Set Unit_Id as a parameter
		preloadMap.put("isPreloadImg", true);
		List<MvNativeHandler.Template> list = new ArrayList<MvNativeHandler.Template>();
		list.add(new MvNativeHandler.Template(2, BIG_IMG_REQUEST_AD_NUM));
		preloadMap.put("native_info",
				MvNativeHandler.getTemplateString(list)); // Set Template
															// parameters
		sdk.preload(preloadMap); // calling preload trigger
	}
	

}
