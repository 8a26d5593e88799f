/*
 * Chooses one interstitial ad network at random, weighted by configured rates, preloads an ad from
 * it and shows that ad when asked. init stores the activity, rate list and JSON config, then
 * builds an adapter through PluginFactory for each known network with a positive rate. Each
 * adapter is stored under its Adtype index, and a first weighted preload starts at once. One
 * shared listener drives the rest. It tracks loadSuccess, moves preLoadtype to the next index when
 * a load fails, and preloads again two seconds after an ad closes. Every stage is reported through
 * setEvent under the current network's name. showInst needs init to have run first.
 */
package com.ck.sdk.aa.floatview.plugin;

import android.app.Activity;
import android.os.Handler;

import com.ck.sdk.PluginFactory;
import com.ck.sdk.aa.floatview.ADPluginCons;
import com.ck.sdk.aa.floatview.utils.EventUtil;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.bean.ADRateBean;
import com.ck.sdk.interfaces.AdCKSDKListener;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class IAAImpl {

	private final static String TAG = "IAAImpl";
	private static IAAImpl instance = null;

	/**
	 * Creates the instance on the first call, so every caller shares the same adapters, flags and
	 * current network.
	 */
	public static IAAImpl getInstance() {
		if (instance == null) {
			instance = new IAAImpl();
		}
		return instance;
	}

	private IAAImpl() {
	}

	private Activity mContext;
	/**
	 * The order of this list fixes the order of the weighted ranges used by preLoadAd.
	 */
	private List<ADRateBean> adInstRateList;
	JSONObject config;
	private static Random random = new Random();
	/**
	 * Set only by onLoadSuccess and cleared by a show, a close or a failure, so showInst never
	 * shows a stale or failed load.
	 */
	private boolean loadSuccess;
	/**
	 * Counts retries since the last successful load; only onLoadSuccess resets it to 0.
	 */
	private int reloadFailTime;
	/**
	 * Adtype index of the network last asked to load; it stays 0 until a preload finds an adapter.
	 */
	private int preLoadtype;

	/**
	 * The index values are the keys of adMap and the possible values of preLoadtype; they run from
	 * 1 to 7 with no gaps.
	 */
	private enum Adtype {
		GDT(2), Admob(1),  AnWo(3), Appcoach(4), Mobvista(5),CKHD(6),Oppo(7);
		private int index;

		private Adtype(int index) {
			this.index = index;
		}
	}
	
	public void init(Activity context, List<ADRateBean> adInstRateList, JSONObject config) {
		this.mContext = context;
		this.adInstRateList = adInstRateList;
		this.config = config;
		initAdObj();
	}

	/**
	 * Equals 7, which is also the highest index, so the failure cycle in onLoadFail wraps from 7
	 * back to 1.
	 */
	private int maxType = Adtype.values().length;

	/**
	 * Holds entries only for networks with a positive rate whose adapter PluginFactory returned
	 * non-null.
	 */
	private HashMap<Integer, CKAdAdapter> adMap = new HashMap<Integer, CKAdAdapter>();

	private void initAdObj() {
		// With either value missing, no adapter is built and no preload runs.
		if (adInstRateList == null || config == null) {
			LogUtil.iT(TAG, "adInstRateList or config is null");
			return;
		}
		for (ADRateBean adInstRateBean : adInstRateList) {
			LogUtil.iT("Instname=", adInstRateBean.getName());
			LogUtil.iT("Instrate=", adInstRateBean.getRate());

			// Names are matched exactly and case-sensitively, for example "AdMob"; an unknown name
			// is skipped. These first three branches repeat the steps of loadAdPlatObject inline.
			if ("AdMob".equals(adInstRateBean.getName())) {
				if (adInstRateBean.getRate() > 0) {
					HashMap<String, String> hashMapParams = new HashMap<String, String>();
					JSONObject admobParam = config.optJSONObject("AdMob");
					CommonUtil.parseJSON2Map(admobParam, hashMapParams);
					CKAdAdapter admobIns= (CKAdAdapter) PluginFactory
							.getInstance()
							.loadObjectWithParam(
									"com.ck.sdk.AdmobInterstitialAdSDK",
									mContext, hashMapParams);
					if (admobIns != null) {
						admobIns.setAdListener(adInstListener);
						adMap.put(Adtype.Admob.index, admobIns);
					}
				}
			} else if ("GDT".equals(adInstRateBean.getName())) {
				if (adInstRateBean.getRate() > 0) {
					HashMap<String, String> hashMapParams = new HashMap<String, String>();
					JSONObject gdtParam = config.optJSONObject("GDT");
					CommonUtil.parseJSON2Map(gdtParam, hashMapParams);
					CKAdAdapter gdtIns = (CKAdAdapter) PluginFactory
							.getInstance()
							.loadObjectWithParam(
									"com.ck.sdk.GDTInterstitialAdSDK",
									mContext, hashMapParams);
					if (gdtIns != null) {
						gdtIns.setAdListener(adInstListener);
						adMap.put(Adtype.GDT.index, gdtIns);
					}
				}
			} else if ("AnWo".equals(adInstRateBean.getName())) {
				if (adInstRateBean.getRate() > 0) {
					HashMap<String, String> hashMapParams = new HashMap<String, String>();
					JSONObject anWoParam = config.optJSONObject("AnWo");
					CommonUtil.parseJSON2Map(anWoParam, hashMapParams);
					CKAdAdapter anWoIns = (CKAdAdapter) PluginFactory
							.getInstance()
							.loadObjectWithParam(
									"com.ck.sdk.AnWoInterstitialAdSDK",
									mContext, hashMapParams);
					if (anWoIns != null) {
						anWoIns.setAdListener(adInstListener);
						adMap.put(Adtype.AnWo.index, anWoIns);
					}
				}
			} else if ("Appcoach".equals(adInstRateBean.getName())) {
				loadAdPlatObject(adInstRateBean, "Appcoach", "com.ck.sdk.JalvarenInterstitialAdSDK", Adtype.Appcoach.index);
				
			} else if ("Mobvista".equals(adInstRateBean.getName())) {
				loadAdPlatObject(adInstRateBean, "Mobvista", "com.ck.sdk.MobvistaNativeInterstitialAdSDK", Adtype.Mobvista.index);
				
			} else if ("CKHD".equals(adInstRateBean.getName())) {
				loadAdPlatObject(adInstRateBean, "CKHD", "com.ck.sdk.CKHDInterstitialAdSDKIMPL", Adtype.CKHD.index);
				
			}else if ("Oppo".equals(adInstRateBean.getName())) {
				loadAdPlatObject(adInstRateBean, "Oppo", "com.ck.sdk.OppoInterstitialAdSDK", Adtype.Oppo.index);
				
			}
		}
		LogUtil.iT("admobIns is null ? ", adMap.get(Adtype.Admob.index) == null);
		LogUtil.iT("Appcoach is null ? ", adMap.get(Adtype.Appcoach.index) == null);
		LogUtil.iT("Mobvista is null ? ", adMap.get(Adtype.Mobvista.index) == null);
		LogUtil.iT("CKHD is null ? ", adMap.get(Adtype.CKHD.index) == null);
		LogUtil.iT("Oppo is null ? ", adMap.get(Adtype.Oppo.index) == null);
		// 预加载
		preLoadAd();
	}

	/**
	 * Turns the config sub-object stored under the network name into a string map and passes it
	 * with the class name to PluginFactory. A rate of 0 or less, or a null result, leaves no entry
	 * in adMap.
	 */
	private void loadAdPlatObject(ADRateBean adInstRateBean, String adPlatname, String className, int index) {
		if (adInstRateBean.getRate() > 0) {
			HashMap<String, String> hashMapParams = new HashMap<String, String>();
			JSONObject platParam = config.optJSONObject(adPlatname);
			CommonUtil.parseJSON2Map(platParam, hashMapParams);
			CKAdAdapter insObj = (CKAdAdapter) PluginFactory.getInstance()
					.loadObjectWithParam(className, mContext, hashMapParams);
			if (insObj != null) {
				insObj.setAdListener(adInstListener);
				adMap.put(index, insObj);
			}
		}
	}

	AdCKSDKListener adInstListener = new AdCKSDKListener() {

		@Override
		public void onShowAd() {
			setEvent(ADPluginCons.AD_EVENT_SHOW);
		}

		@Override
		public void onLoadFail(String errMeg) {
			loadSuccess = false;
			if (preLoadtype >= maxType) {
				preLoadtype = 1;
			} else {
				preLoadtype++;
			}
			if (adMap.size() < 1) {
				return;
			}
			if (adMap.get(preLoadtype) != null) {
				setEvent(ADPluginCons.AD_EVENT_RESPONSE_FAIL);
				// After three retries, later failures never reload; only a success resets the
				// count and allows retries again.
				if (reloadFailTime < 3) {
					reloadFailTime++;
					setEvent(ADPluginCons.AD_EVENT_REQUEST);
					adMap.get(preLoadtype).loadAd(2);
				} else {
					LogUtil.iT("", "连续加载3次失败，停止加载");
				}
			} else {
				onLoadFail(errMeg);
			}
		}

		@Override
		public void onCloseAd() {
			// After the 2000 ms delay on the main looper, a fresh weighted pick is made, so the
			// next ad may come from a different network.
			loadSuccess = false;
			new Handler(mContext.getMainLooper())
					.postDelayed(new Runnable() {
						@Override
						public void run() {
							preLoadAd();

						}
					}, 2000);
		}

		@Override
		public void onLoadSuccess() {
			loadSuccess = true;
			reloadFailTime = 0;
			setEvent(ADPluginCons.AD_EVENT_RESPONSE_SUCCESS);
		}

		@Override
		public void onClick() {
			setEvent(ADPluginCons.AD_EVENT_CLICK);
		}
	};

	/**
	 * 开始预加载插屏
	 */
	private void preLoadAd() {
		LogUtil.iT(TAG, "预加载");
		// Returns early when there is no rate list or the rates add up to 0; nextInt would throw
		// on a bound of 0.
		if (adInstRateList == null || adInstRateList.size() == 0) {
			LogUtil.iT(TAG, "adInstRateList数据为空，请重新加载");
			return;
		}
		Integer rateInstl = 0;
		for (ADRateBean rateBean : adInstRateList) {
			rateInstl += rateBean.getRate();
		}
		if (rateInstl == 0) {
			LogUtil.iT(TAG, "插屏 所有概率为0");
			return;
		}
		// For example, with AdMob 3, GDT 0 and Oppo 2, the total is 5. Draws 0 to 2 fall in
		// AdMob's range and 3 to 4 in Oppo's. GDT's range is empty, so GDT is never picked.
		Integer randomRate = random.nextInt(rateInstl);
		Integer rateStart = 0;
		for (ADRateBean rateBean : adInstRateList) {
			if (rateStart <= randomRate
					&& randomRate < rateStart + rateBean.getRate()) {
				LogUtil.iT("name", rateBean.getName());

				// If the picked network has no adapter, nothing is loaded, preLoadtype keeps its
				// old value and no AD_EVENT_REQUEST is sent.
				if ("AdMob".equals(rateBean.getName()) && adMap.get(Adtype.Admob.index) != null) {
					adMap.get(Adtype.Admob.index).loadAd(2);
					preLoadtype = Adtype.Admob.index;
				} else if ("GDT".equals(rateBean.getName()) && adMap.get(Adtype.GDT.index) != null) {
					adMap.get(Adtype.GDT.index).loadAd(2);
					preLoadtype = Adtype.GDT.index;
				} else if ("AnWo".equals(rateBean.getName()) && adMap.get(Adtype.AnWo.index) != null) {
					adMap.get(Adtype.AnWo.index).loadAd(2);
					preLoadtype = Adtype.AnWo.index;
				} else if ("Appcoach".equals(rateBean.getName()) && adMap.get(Adtype.Appcoach.index) != null) {
					adMap.get(Adtype.Appcoach.index).loadAd(2);
					preLoadtype = Adtype.Appcoach.index;
				} else if ("Mobvista".equals(rateBean.getName()) && adMap.get(Adtype.Mobvista.index) != null) {
					adMap.get(Adtype.Mobvista.index).loadAd(2);
					preLoadtype = Adtype.Mobvista.index;
				} else if ("CKHD".equals(rateBean.getName()) && adMap.get(Adtype.CKHD.index) != null) {
					adMap.get(Adtype.CKHD.index).loadAd(2);
					preLoadtype = Adtype.CKHD.index;
				}else if ("Oppo".equals(rateBean.getName()) && adMap.get(Adtype.Oppo.index) != null) {
					adMap.get(Adtype.Oppo.index).loadAd(2);
					preLoadtype = Adtype.Oppo.index;
				} else {
					return;
				}
				// This runs after preLoadtype is updated, so the request event carries the newly
				// chosen network's name.
				setEvent(ADPluginCons.AD_EVENT_REQUEST);
				return;
			} else {
				rateStart += rateBean.getRate();
			}
		}
	}

	/**
	 * Maps preLoadtype back to the network name and forwards the event with the constant 2, the
	 * same value that is passed to loadAd and showAd.
	 */
	private void setEvent(int eventType) {
		String name = null;
		// Events for an unset preLoadtype of 0 are sent with a null name.
		if (preLoadtype == Adtype.GDT.index) {
			name = "GDT";
		} else if (preLoadtype == Adtype.AnWo.index) {
			name = "AnWo";
		} else if (preLoadtype == Adtype.Admob.index) {
			name = "AdMob";
		} else if (preLoadtype == Adtype.Appcoach.index) {
			name = "Appcoach";
		} else if (preLoadtype == Adtype.Mobvista.index) {
			name = "Mobvista";
		} else if (preLoadtype == Adtype.CKHD.index) {
			name = "CKHD";
		} else if (preLoadtype == Adtype.Oppo.index) {
			name = "Oppo";
		}
		EventUtil.setEvent(name,
				eventType, 2);
	}

	/**
	 * 展示插屏
	 */
	public void showInst() {
		LogUtil.iT("preLoadtype", preLoadtype);
		// Clearing loadSuccess after the show means a second call before another load starts a
		// preload instead of showing again. The normal reload after a shown ad comes from
		// onCloseAd.
		if (adMap.get(preLoadtype) != null && loadSuccess) {
			setEvent(ADPluginCons.AD_EVENT_SHOW_REQUEST);
			adMap.get(preLoadtype).showAd(2);
			loadSuccess = false;
		} else {
			LogUtil.iT("preLoadad is null ", adMap.get(preLoadtype) == null);
			LogUtil.iT("loadSuccess", loadSuccess);
			preLoadAd();
		}
	}
}
