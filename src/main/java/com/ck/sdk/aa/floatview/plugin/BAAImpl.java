/*
 * Drives a single banner-ad controller whose banners appear inside a floating view hosted by a
 * bound service. init stores the configuration, requests the service binding and builds one ad
 * adapter per enabled network, keyed by Adtype index, all sharing one listener. Once the service
 * connects, preLoadAd picks a network by weighted random draw and loads its banner into the
 * service's root view. A reported success lets showBanner place that view for a configured time,
 * after which the handler preloads again; a failed load steps to the next index, up to three times
 * in a row.
 */
package com.ck.sdk.aa.floatview.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RelativeLayout;

import com.ck.sdk.ActivityCallbackAdapter;
import com.ck.sdk.CKSDK;
import com.ck.sdk.PluginFactory;
import com.ck.sdk.aa.floatview.ADPluginCons;
import com.ck.sdk.aa.floatview.service.FloatViewServiceBanner;
import com.ck.sdk.aa.floatview.utils.ClassUtiil;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.bean.ADRateBean;
import com.ck.sdk.interfaces.AdCKSDKListener;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BAAImpl {
	private static final String TAG = "BAAImpl";
	private Activity mContext;
	/**
	 * Adtype index of the adapter last asked to load; showBanner and onLoadFail both read it, and
	 * it is 0 until the first pick.
	 */
	private int preLoadtype;
	private List<ADRateBean> adBannerRateList;

	/**
	 * Per-network parameter objects, looked up by network name in initAdObj.
	 */
	JSONObject config;
	/**
	 * Per-screen banner settings stored as JSON strings under keys such as mainpage, parsed in
	 * showAdByPosition.
	 */
	JSONObject androidsad;
	/**
	 * Counts consecutive fallback loads; onLoadSuccess resets it and onLoadFail stops at three.
	 */
	private int reloadFailTime;
	//平台类型的最大序号，加载失败时在1到该值之间轮换
	private int maxType = 5;
	/**
	 * Container taken from the service in preReloadFloatView and handed to every loadAdBanner;
	 * null until the service connects.
	 */
	private RelativeLayout rootFloatview;
	private static BAAImpl instance;
	private static Random random = new Random();
	private boolean loadSuccess;
	/**
	 * True when no keepsecond timer is pending; showAdByPosition sets it false when scheduling
	 * runnable, and the runnable or teardown set it back.
	 */
	private boolean mHandlerRunableCalled = true;
	private FloatViewServiceBanner mFloatViewService;
	/**
	 * Keys are Adtype indices (1 to 5), so a network name reaches its slot only through the enum.
	 */
	private HashMap<Integer,CKAdAdapter> adMap = new HashMap<Integer,CKAdAdapter>();
	private boolean isShowFloatView = true;
	
	private int keepsecond = 0;
	/**
	 * Built from the SDK context when the singleton is first constructed, so that context must
	 * already be set before the first getInstance call.
	 */
	Handler mHandler = new Handler(CKSDK.getInstance().getContext().getMainLooper());
	Runnable runnable = new Runnable(){
		// Runs when a banner's keepsecond display time ends: records that the timer fired and
		// preloads the next banner.
		public void run() {
			mHandlerRunableCalled = true;
	        preLoadAd();
	     } 
	};
	
	/**
	 * Each index is both the adMap key and the value held in preLoadtype; onLoadFail cycles 1 to
	 * maxType, so indices must stay inside that range.
	 */
	private enum Adtype{
		/** 优量汇**/
		GDT(2),
		/** admob 渠道**/
		Admob(1),
		/** 暗沃 **/
		AnWo(3),
		Appcoach(4),
		Mobvista(5);
		private int index;
		Adtype(int index){
			this.index = index;
		}
	}

	private BAAImpl() {
		
	}
	public static BAAImpl getInstance(){
		if(null == instance){
			instance = new BAAImpl();
		}
		return instance;
	}
	/**
	 * The bind reports back through mServiceConnection, which starts the first preload once the
	 * service is connected; the adapters are built right after the bind request.
	 */
	public void init(Activity context, JSONObject androidsad,List<ADRateBean> adBannerRateList, JSONObject config){
		this.mContext=context;
		this.adBannerRateList = adBannerRateList;
		this.config = config;
		this.androidsad = androidsad;
		initFlowView();
		initAdObj();
		setActivityCallBack();
		
	}
	/**
	 * 初始化广告对象
	 */
	private void initAdObj() {
		// Without a rate list or config no adapter is created and adMap stays empty.
		if (null == adBannerRateList || config == null) {
			LogUtil.iT(TAG, "adBannerRateList or config is null");
			return;
		}
		for(ADRateBean adBannerRateBean : adBannerRateList){
			LogUtil.iT("Instname",adBannerRateBean.getName());
			LogUtil.iT("Instrate",adBannerRateBean.getRate());
			if (ADPluginCons.AD_NAME_ADMOB.equals(adBannerRateBean.getName())) {
				// A rate of zero or less leaves the network out; it also gets no span in
				// preLoadAd's draw.
				if (adBannerRateBean.getRate() > 0) {
					HashMap<String, String> hashMapParams = new HashMap<String, String>();
					JSONObject admobParam = config.optJSONObject(ADPluginCons.AD_NAME_ADMOB);
					if (admobParam != null) {
						CommonUtil.parseJSON2Map(admobParam, hashMapParams);
						// The adapter class is loaded by name through the plugin factory with the
						// config entries as string params; a null result simply skips this
						// network.
						CKAdAdapter admobIns = (CKAdAdapter) PluginFactory.getInstance().loadObjectWithParam("com.ck.sdk.AdmobBannerAdSDK",mContext, hashMapParams);
						if (admobIns != null) {
							admobIns.setAdListener(adBannerListener);
							adMap.put(Adtype.Admob.index,admobIns);
						}
					}else {
						LogUtil.iT(TAG, "AdMob  config 参数未配置");
					}
				}
			}else if (ADPluginCons.AD_NAME_GDT.equals(adBannerRateBean.getName())) {
				if (adBannerRateBean.getRate() > 0) {
					HashMap<String, String> hashMapParams = new HashMap<String, String>();
					JSONObject gdtParam = config.optJSONObject(ADPluginCons.AD_NAME_GDT);
					if (gdtParam != null) {
						CommonUtil.parseJSON2Map(gdtParam, hashMapParams);
						CKAdAdapter gdtIns = (CKAdAdapter) PluginFactory.getInstance().loadObjectWithParam("com.ck.sdk.GDTBannerAdSDK",mContext, hashMapParams);
						LogUtil.iT("admobIns",gdtIns);
						if (gdtIns != null) {
							gdtIns.setAdListener(adBannerListener);
							adMap.put(Adtype.GDT.index,gdtIns);
						}
					}else {
						LogUtil.iT(TAG, "GDT  config 参数未配置");
					}
				}
			}else if ("AnWo".equals(adBannerRateBean.getName())) {
				if (adBannerRateBean.getRate() > 0) {
					HashMap<String, String> hashMapParams = new HashMap<String, String>();
					JSONObject anWoParam = config.optJSONObject("AnWo");
					if (anWoParam != null) {
						CommonUtil.parseJSON2Map(anWoParam, hashMapParams);
						CKAdAdapter anwoIns = (CKAdAdapter) PluginFactory.getInstance().loadObjectWithParam("com.ck.sdk.AnWoBannerAdSDK",mContext, hashMapParams);
						if (anwoIns != null) {
							anwoIns.setAdListener(adBannerListener);
							adMap.put(Adtype.AnWo.index,anwoIns);
						}
					}else {
						LogUtil.iT(TAG, "AnWo  config 参数未配置");
					}
				}
			}else if (ADPluginCons.AD_NAME_APPCOACH.equals(adBannerRateBean.getName())) {
				// The other networks go through ClassUtiil.loadAdPlatObject, given the same inputs
				// the inline branches use: rate bean, config key, adapter class, Adtype index,
				// listener and adMap.
				ClassUtiil.loadAdPlatObject(adBannerRateBean,ADPluginCons.AD_NAME_APPCOACH,"com.ck.sdk.JalvarenBannerAdSDK", Adtype.Appcoach.index, config, adBannerListener, adMap, mContext);
			}else if (ADPluginCons.AD_NAME_MOBVISTA.equals(adBannerRateBean.getName())) {
				ClassUtiil.loadAdPlatObject(adBannerRateBean,ADPluginCons.AD_NAME_MOBVISTA,"com.ck.sdk.MobvistaBannerAdSDK", Adtype.Mobvista.index, config, adBannerListener, adMap, mContext);
			}
			
		}
		LogUtil.iT("admobBanner is null ? ",(adMap.get(Adtype.Admob.index) == null));
		LogUtil.iT("AppcoachBanner is null ? ",(adMap.get(Adtype.Appcoach.index) == null));
		LogUtil.iT("Mobvista banner is null ? ",(adMap.get(Adtype.Mobvista.index) == null));
	}
	/**
	 * 根据概率预调用广告
	 */
	private void preLoadAd() {
		LogUtil.iT(TAG, "预加载");
		if (null == adBannerRateList || adBannerRateList.size() == 0) {
			LogUtil.iT(TAG, "adInstRateList数据为空，请重新加载");
			return;
		}
		//悬浮框未初始化不再预加载 预处理banner显示 数据	
		if(mFloatViewService != null){
			// This also refreshes rootFloatview from the service, which must happen before
			// loadAdBanner receives it.
			preReloadFloatView();
		}else{
			LogUtil.iT(TAG, "悬浮mFloatViewService is null");
			return;
		}
		
		// Weighted draw: n is uniform in [0, sum) and each bean owns the half-open span [m, m +
		// rate). With rates 3 and 1 the sum is 4, so n of 0 to 2 picks the first bean and n of 3
		// the second, a 3:1 ratio.
		Integer sum = 0;
		for(ADRateBean wc: adBannerRateList) {
			sum += wc.getRate();
		}
		// An all-zero sum would make nextInt(0) throw, so this return also guards the draw.
		if(sum == 0){
			LogUtil.iT(TAG, "banner 所有概率为0");
			return;
		}
		Integer n = random.nextInt(sum);
		Integer m = 0;
		for (ADRateBean wc : adBannerRateList) {
			if (m <= n && n < m + wc.getRate()) {
				LogUtil.iT("name",wc.getName());
				if (ADPluginCons.AD_NAME_ADMOB.equals(wc.getName())) {
					// If the drawn network has no adapter, nothing loads and preLoadtype keeps its
					// earlier value.
					if(adMap.get(Adtype.Admob.index) == null){
						return;
					}
					adMap.get(Adtype.Admob.index).loadAdBanner(rootFloatview);
					preLoadtype=Adtype.Admob.index;
				}else if(ADPluginCons.AD_NAME_GDT.equals(wc.getName())){
					if(adMap.get(Adtype.GDT.index) == null){
						return;
					}
					adMap.get(Adtype.GDT.index).loadAdBanner(rootFloatview);
					preLoadtype=Adtype.GDT.index;
				}else if("AnWo".equals(wc.getName())){
					if(adMap.get(Adtype.AnWo.index) == null){
						return;
					}
					adMap.get(Adtype.AnWo.index).loadAdBanner(rootFloatview);
					preLoadtype=Adtype.AnWo.index;
				}else if(ADPluginCons.AD_NAME_APPCOACH.equals(wc.getName())){
					if(adMap.get(Adtype.Appcoach.index) == null){
						return;
					}
					adMap.get(Adtype.Appcoach.index).loadAdBanner(rootFloatview);
					preLoadtype=Adtype.Appcoach.index;
				}else if(ADPluginCons.AD_NAME_MOBVISTA.equals(wc.getName())){
					if(adMap.get(Adtype.Mobvista.index) == null){
						return;
					}
					adMap.get(Adtype.Mobvista.index).loadAdBanner(rootFloatview);
					preLoadtype=Adtype.Mobvista.index;
				}
				// Only the first matching span is used; a drawn name that matches no branch loads
				// nothing.
				break;
			}else {
				m = m + wc.getRate();
			}
		}
	}
	/**
	 * 移出预处理的view，保持每次预数据只有一份
	 */
	private void preReloadFloatView() {
		if (mFloatViewService != null) {
			//移出预处理的view，保持每次预数据只有一份
			rootFloatview = mFloatViewService.getRooFloatView();
			// Until the service supplies its root view, nothing is cleared or shown.
			if(rootFloatview == null){
				return;
			}
			// Both the preload container and the visible float view are emptied, then the float is
			// shown again.
			rootFloatview.removeAllViews();
			mFloatViewService.getmFloatView().removeAllViews();
			mFloatViewService.showFloat();
		}
	}
	/**
	 * 预加载成功时按位置显示banner，否则重新预加载
	 * @param position 显示位置
	 */
	public void showBanner(int position) {
		LogUtil.iT(TAG, "preLoadtype=="+preLoadtype);
		// Showing needs both an adapter at preLoadtype and a success report from the listener;
		// otherwise this call only starts a new preload.
		if(adMap.get(preLoadtype) == null || !loadSuccess){
			LogUtil.iT("preLoadad is null ",adMap.get(preLoadtype) == null);
			LogUtil.iT("loadSuccess",loadSuccess);
			preLoadAd();
			return;
		}
		LogUtil.i(TAG, "showAdByPosition position == "+position);
		showAdByPosition(position);
	}
	/**
	 * banner 的展示时机
	 * 
	 * x, y：屏幕点
	 * keepsecond：存活显示时间（单位秒）
	 * showrate：展示概率（百分比）
	 * @param position 显示位置
	 */
	private void showAdByPosition(int position) {
		LogUtil.iT(TAG, "position=="+position);
		String str = null;
		JSONObject obj = null;
		try {
			// Position codes map to androidsad keys: 8 mainpage, 6 tostore, 7 tolevel, 9
			// toaccount; any other code leaves str null and nothing is shown.
			if(position == 8){
				 str = androidsad.optString("mainpage");//主界面
			}else if(position == 6){
				 str = androidsad.optString("tostore");//去商城
			}else if(position == 7){
				 str = androidsad.optString("tolevel");//去等级
			}else if (position == 9) {
				 str = androidsad.optString("toaccount");//账号注册
			}
			// optString returns an empty string for a missing key, and parsing that throws
			// JSONException, so an absent screen entry also ends with obj null.
			if(str != null){
				obj = new JSONObject(str);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.iT(TAG, "tostore=="+obj);
		if(obj != null){
			LogUtil.iT(TAG, obj.toString());
			double x = obj.optDouble("x");
			double y = obj.optDouble("y");
			// A missing keepsecond means 10 seconds, so runnable fires 10000 ms later.
			keepsecond = obj.optInt("keepsecond", 10);//默认保持10秒
			int rate = obj.optInt("showrate", -1);
			// showrate is a percentage compared with nextInt(100), which gives 0 to 99. A rate of
			// 30 shows on draws 0 to 29, a 30% chance; the default -1 never shows and 100 or more
			// always shows.
			if(rate > random.nextInt(100)){
				mFloatViewService.updateView((float)x, (float)y,rootFloatview);
				// When this timer fires, runnable preloads a replacement banner.
				mHandler.postDelayed(runnable, keepsecond*1000);
				mHandlerRunableCalled = false;
			}
		}else{
			LogUtil.iT(TAG, "当前界面banner配置数据为空");
		}
	}
	
	/**
	 * Cancels the pending display timer; if it had not fired yet, the preload it would have run
	 * happens now, so ending a display early still prepares the next banner.
	 */
	public void removeRunble() {
		LogUtil.i(TAG, "removeRunble");
		mHandler.removeCallbacks(runnable);
		if(!mHandlerRunableCalled){
			preLoadAd();
		}
	}
	
	/**
	 * 初始化悬浮标
	 */
	private void initFlowView() {
		LogUtil.iT(TAG, "初始化悬浮标 initFlowView");
		Intent intent = new Intent(mContext,  FloatViewServiceBanner.class);
		// BIND_AUTO_CREATE creates the service if needed; the binder arrives later in
		// onServiceConnected.
		mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	/**
	 * 显示悬浮标
	 */
	public void showFlowView() {
		LogUtil.i(TAG, "showFlowView");
		// isShowFloatView starts true and is not changed within this class.
		if(!isShowFloatView){
			LogUtil.iT(TAG, "isShowFloatView = "+isShowFloatView);
			return;
		}
		if(mFloatViewService != null){
			mFloatViewService.showFloat();
		}
	}
	/**
	 * 隐藏悬浮标
	 */
	public void hideFlowView() {
		LogUtil.i(TAG, "hideFlowView");
		if(mFloatViewService != null){
			mFloatViewService.hideFloat();
		}
	}
	
	/**
	 * One listener is shared by every adapter, so its callbacks cannot tell which network reported
	 * and act on preLoadtype instead.
	 */
	AdCKSDKListener adBannerListener = new AdCKSDKListener() {

		@Override
		public void onShowAd() {
		}

		@Override
		public void onLoadSuccess() {
			loadSuccess = true;
			reloadFailTime = 0;
		}

		@Override
		public void onLoadFail(String errMeg) {
			loadSuccess = false;
			//加载失败，换个渠道：如admob -》GDT-》AnWo
			if(preLoadtype >= maxType){
				preLoadtype = 1;
			}else{
				preLoadtype += 1;
			}
			// With no adapters at all the index still advances but nothing is loaded.
			if(adMap.size() >= 1){
				// An empty slot is skipped by recursing, which advances preLoadtype again without
				// counting toward reloadFailTime.
				if(adMap.get(preLoadtype) == null){
					onLoadFail("预加载平台为空");
					return;
				}
				// After three fallback loads in a row, automatic fallback stays off until some
				// load succeeds and onLoadSuccess resets the counter.
				if(reloadFailTime < 3){
					reloadFailTime+=1;
					//移出预处理的view，保持每次预数据只有一份
					preReloadFloatView();
					adMap.get(preLoadtype).loadAdBanner(rootFloatview);
				}else{
					LogUtil.iT("", "连续加载3次失败，停止加载");
				}
			}
		}

		@Override
		public void onClick() {
		}

		@Override
		public void onCloseAd() {
			// After a banner is closed, the next preload waits 2000 ms on a main-thread handler.
			loadSuccess = false;
			Handler mHandler = new Handler(mContext.getMainLooper());
			mHandler.postDelayed(new Runnable() {
				public void run() {
					preLoadAd();
				}
			}, 2000);
			
		}
	};
	/**
	 * 启动悬浮按钮Service
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder iBinder) {
			// The binder is cast to the service's own binder class, which only works when the
			// service runs in this process.
			mFloatViewService = ((FloatViewServiceBanner.FloatViewServiceBinder) iBinder)
					.getService();
			LogUtil.i(TAG, "悬浮标绑定成功");
			// Connection is the first point at which preloading can proceed, since preLoadAd
			// returns while mFloatViewService is null.
			showFlowView();
			preLoadAd();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Dropping the reference makes later preloads and show or hide calls return early
			// until the service reconnects.
			mFloatViewService = null;
			LogUtil.i(TAG, "悬浮标绑定失败");
		}
	};
	/**
	 * 注册Activity生命周期回调
	 */
	private void setActivityCallBack() {
		// The floating view follows the activity: shown on onStart, hidden on onStop, unbound on
		// onDestroy.
		CKSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {
			@Override
			public void onStart() {
				super.onStart();
				showFlowView();
			}

			@Override
			public void onStop() {
				super.onStop();
				hideFlowView();
			}
			
			@Override
			public void onDestroy() {
				destrorFloatView();
			}
		});
	}

	/** 关闭悬浮标服务 */
	private void destrorFloatView() {
		// A pending keepsecond timer would otherwise preload into the unbound service.
		mHandler.removeCallbacks(runnable);
		// Marking the timer as used keeps a later removeRunble from preloading after teardown.
		mHandlerRunableCalled = true;
		// Cleared here because onServiceDisconnected is not called for an explicit unbind.
		mFloatViewService = null;
		try {
			mContext.unbindService(mServiceConnection);
		} catch (Exception e) {
			// 服务未绑定时忽略
		}
	}
}
