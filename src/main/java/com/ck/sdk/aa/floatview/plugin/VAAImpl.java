/*
 * Runs rewarded video ads from several ad platforms and a floating button that stays tied to the
 * host activity. init builds one adapter per platform with a positive rate, all sharing one
 * listener, then preloads one platform picked at random by weight. Load failures rotate through
 * the platform types, with a few automatic retries. showVideo plays an ad only after a load
 * succeeded. Closing an ad may grant a reward, counts the play against total and daily limits, and
 * either schedules the next preload or hides the float view for good. A bound service shows the
 * float view, and activity start, stop and destroy callbacks toggle or unbind it.
 */
package com.ck.sdk.aa.floatview.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.ck.sdk.AAASDK;
import com.ck.sdk.ActivityCallbackAdapter;
import com.ck.sdk.CKSDK;
import com.ck.sdk.PluginFactory;
import com.ck.sdk.aa.floatview.ADPluginCons;
import com.ck.sdk.aa.floatview.service.FloatViewService;
import com.ck.sdk.aa.floatview.utils.EventUtil;
import com.ck.sdk.aa.floatview.utils.SPADVideoUtil;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.bean.ADRateBean;
import com.ck.sdk.interfaces.AdCKSDKListener;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.files.SPUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class VAAImpl {
    private static VAAImpl instance;
    private static final String TAG = "IAAImpl";
    private Activity mContext;
    /**
     * Counts consecutive automatic retries made by onLoadFail; only onLoadSuccess resets it to 0.
     */
    private int reloadFailTime;
    /**
     * Highest Adtype index; the rotation in onLoadFail wraps from it back to 1.
     */
    private int maxType = 5;
    private List<ADRateBean> adVideoRateList;
    private boolean loadSuccess;
    /**
     * True while an adapter's load has not answered. showVideo starts no second preload meanwhile,
     * since the shared listener cannot tell which adapter answered.
     */
    private boolean loading;
    /**
     * Adtype index of the adapter whose load is pending or last succeeded, shared by all callbacks
     * because they go through one listener. It is 0 until the first pick finds an adapter, and
     * then setEvent passes a null name.
     */
    private int preLoadtype;
    private long startTimeMillis;
    private static Random random = new Random();
    private HashMap<Integer, CKAdAdapter> adMap = new HashMap<>();
    private boolean isShowFloatView = false;
    private boolean showFloatViewTimesLimitation = false;
    /**
     * Value from the last showVideo call that played an ad; onCloseAd grants the reward only when
     * it is 4.
     */
    private int position = -1;
    JSONObject config;

    /**
     * The indexes 1 to 5 are the keys of adMap and the values preLoadtype takes.
     */
    private enum Adtype {
        Unity(1), Vungle(2), Appcoach(3), Mobvista(4), Feifan(5);
        private int index;

        Adtype(int index) {
            this.index = index;
        }
    }

    private VAAImpl() {

    }

    /**
     * Lazily creates the single instance on first call.
     */
    public static VAAImpl getInstance() {
        if (instance == null)
            instance = new VAAImpl();
        return instance;
    }

    /**
     * mContext and config must be set before initAdObj, because loadAdPlatObject reads both and
     * the first preload starts right there, before the service is bound.
     */
    public void init(Activity context, List<ADRateBean> adVideoRateList,JSONObject config, boolean isShowFloatView) {
        this.isShowFloatView = isShowFloatView;
        this.mContext = context;
        this.adVideoRateList = adVideoRateList;
        this.config = config;
        this.initAdObj();
        setActivityCallBack();
        initFlowView();
        initStartTime();
    }

    private void initStartTime() {
        startTimeMillis = System.currentTimeMillis();
    }


    /**
     * Name matching is case-sensitive, and a bean whose name matches none of the five gets no
     * adapter. preLoadAd runs once at the end, after all adapters are registered, so the weighted
     * pick can reach any of them.
     */
    private void initAdObj() {
        LogUtil.iT(TAG, "adVideoRateList.size" + adVideoRateList.size());
        for (ADRateBean adVideoRateBean : adVideoRateList) {
            LogUtil.iT("Videoname",adVideoRateBean.getName());
            LogUtil.iT("Videorate",adVideoRateBean.getRate());
            if("Unity".equals(adVideoRateBean.getName())){
                loadAdPlatObject(adVideoRateBean,"Unity",
                        "com.ck.sdk.UnityVideoAdSDK",Adtype.Unity.index);
            }else if("Vungle".equals(adVideoRateBean.getName())){
                loadAdPlatObject(adVideoRateBean,"Vungle",
                        "com.ck.sdk.VungleVideoAdSDK",Adtype.Vungle.index);
            }else if("Appcoach".equals(adVideoRateBean.getName())){
                loadAdPlatObject(adVideoRateBean,"Appcoach",
                        "com.ck.sdk.JalvarenVideoAdSDK",Adtype.Appcoach.index);
            }else if("Mobvista".equals(adVideoRateBean.getName())){
                loadAdPlatObject(adVideoRateBean,"Mobvista",
                        "com.ck.sdk.MobvistaVideoAdSDK",Adtype.Mobvista.index);
            }else if("FeiFan".equals(adVideoRateBean.getName())){
                loadAdPlatObject(adVideoRateBean,"FeiFan",
                        "com.ck.sdk.FeiFanVideoAdSDK",Adtype.Feifan.index);
            }
        }

        LogUtil.iT("Unity video is null ? ", adMap.get(Adtype.Unity.index)==null);
        LogUtil.iT("Appcoach video is null ? ", adMap.get(Adtype.Appcoach.index)==null);
        LogUtil.iT("Mobvista video is null ? ", adMap.get(Adtype.Mobvista.index)==null);
        LogUtil.iT("Feifan video is null ? ", adMap.get(Adtype.Feifan.index)==null);
        this.preLoadAd();
    }

    /**
     * A rate of zero or less creates no adapter, so that key stays absent from adMap and preLoadAd
     * and onLoadFail treat the platform as unavailable.
     */
    private void loadAdPlatObject(ADRateBean adVideoRateBean, String adPlatname, String className, int index) {
        if (adVideoRateBean.getRate() > 0) {

            HashMap<String, String> hashMapParams = new HashMap<>();
            JSONObject platParam = config.optJSONObject(adPlatname);
            CommonUtil.parseJSON2Map(platParam, hashMapParams);

            // The platform's section of config is passed as string parameters; if the factory
            // returns null, the key stays absent as with a zero rate.
            CKAdAdapter videoObj = (CKAdAdapter) PluginFactory.getInstance().loadObjectWithParam(className,mContext, hashMapParams);
            if (videoObj != null) {
                videoObj.setAdListener(adVideoListener);
                adMap.put(index, videoObj);
            }
        }

    }


    private void preLoadAd() {
        if (adVideoRateList == null || adVideoRateList.size() == 0) {
            LogUtil.iT("AAASDK", "adVideoRateList\u6570\u636e\u4e3a\u7a7a\uff0c\u8bf7\u91cd\u65b0\u52a0\u8f7d");
            return;
        }

        // The sum of all rates is the bound for the weighted pick below.
        Integer rateInstl = 0;
        for (ADRateBean wc : adVideoRateList) {
            rateInstl += wc.getRate();
        }

        // Random.nextInt needs a positive bound, so a zero total returns before the pick.
        if (rateInstl == 0) {
            LogUtil.iT(TAG, "视频 所有概率为0");
            return;
        }

        // Pick a platform at random, weighted by its rate
        Integer n = random.nextInt(rateInstl);
        Integer m = 0;
        for (ADRateBean wc : adVideoRateList) {
            // Example: rates Unity 2 and Vungle 3 give a total of 5. n = 0..1 picks Unity and n =
            // 2..4 picks Vungle. If the picked platform has no adapter, nothing loads,
            // preLoadtype keeps its old value and no AD_EVENT_REQUEST is sent.
            if (m <= n && n < m + wc.getRate()) {
                LogUtil.iT("name",wc.getName());
                loading = true;
                if("Unity".equals(wc.getName()) && adMap.get(Adtype.Unity.index)!=null){
                    adMap.get(Adtype.Unity.index).loadAd(3);
                    preLoadtype = Adtype.Unity.index;
                }else if("Vungle".equals(wc.getName())&& adMap.get(Adtype.Vungle.index)!=null){
                    adMap.get(Adtype.Vungle.index).loadAd(3);
                    preLoadtype = Adtype.Vungle.index;
                }else if ("Appcoach".equals(wc.getName())&& adMap.get(Adtype.Appcoach.index)!=null){
                    adMap.get(Adtype.Appcoach.index).loadAd(3);
                    preLoadtype = Adtype.Appcoach.index;
                }else if ("Mobvista".equals(wc.getName())&& adMap.get(Adtype.Mobvista.index)!=null){
                    adMap.get(Adtype.Mobvista.index).loadAd(3);
                    preLoadtype = Adtype.Mobvista.index;
                }else if ("FeiFan".equals(wc.getName())&& adMap.get(Adtype.Feifan.index)!=null){
                    adMap.get(Adtype.Feifan.index).loadAd(3);
                    preLoadtype = Adtype.Feifan.index;
                }else {
                    loading = false;
                    return;
                }
                // Reached only after a loadAd call was made, so the request event names the
                // platform actually asked.
                setEvent(ADPluginCons.AD_EVENT_REQUEST);
                return;
            }
            m += wc.getRate();
        }
    }

    /**
     * Turns preLoadtype back into the platform name that EventUtil reports under.
     */
    private void setEvent(int eventType) {
        String name=null;
        if (preLoadtype == Adtype.Unity.index){
            name = "Unity";
        }else if(preLoadtype == Adtype.Vungle.index) {
            name = "Vungle";
        }else if(preLoadtype == Adtype.Appcoach.index) {
            name = "Appcoach";
        }else if(preLoadtype == Adtype.Mobvista.index) {
            name = "Mobvista";
        }else if(preLoadtype == Adtype.Feifan.index) {
            name = "FeiFan";
        }
        EventUtil.setEvent(name,eventType,3);
    }

    AdCKSDKListener adVideoListener = new AdCKSDKListener() {

        @Override
        public void onShowAd() {
            setEvent(ADPluginCons.AD_EVENT_SHOW);
        }

        @Override
        public void onLoadFail(String errMeg) {
            loadSuccess = false;
            loading = false;
            // Reported under the platform that failed, before the rotation. Skipped types have
            // no adapter, so the recursion below reports nothing more.
            if (adMap.get(preLoadtype) != null) {
                setEvent(ADPluginCons.AD_EVENT_RESPONSE_FAIL);
            }
            // Rotate to the next platform type
            if (preLoadtype >= maxType) {
                preLoadtype = 1;
            } else {
                preLoadtype += 1;
            }
            // With no adapters nothing is retried. Otherwise the recursion walks the types until
            // one has an adapter, and since every key lies in 1..5 it stops within five steps.
            // Example: only Unity (1) and Mobvista (4) exist and Mobvista fails. 4 becomes 5,
            // which has no adapter, so the method recurses without a fail event. 5 wraps to 1 and
            // Unity loads.
            if (adMap.size() >= 1) {
                if (adMap.get(preLoadtype)!=null) {
                    // After three retries in a row automatic loading stops. showVideo can still
                    // call preLoadAd, but that does not reset the counter, so a failure there is
                    // not retried.
                    if (reloadFailTime < 3) {
                        setEvent(ADPluginCons.AD_EVENT_REQUEST);
                        reloadFailTime += 1;
                        loading = true;
                        adMap.get(preLoadtype).loadAd(2);
                    } else {
                        LogUtil.iT("", "\u8fde\u7eed\u52a0\u8f7d3\u6b21\u5931\u8d25\uff0c\u505c\u6b62\u52a0\u8f7d");
                    }
                }else {
                    onLoadFail(errMeg);
                }
            }
        }

        @Override
        public void onCloseAd() {
            // The ad just played is spent, so a new load must succeed before showVideo plays
            // again.
            loadSuccess = false;

            if (position == 4) {
                LogUtil.iT(TAG, "position==" + position);
                CKPay.getInstance().onReward();
            }
            // checkHideFloatView records this play. When a limit is reached no preload is
            // scheduled, and the next showVideo starts one instead. Otherwise the preload runs
            // 2000 ms later on the main thread.
            if (!checkHideFloatView()) {
                Handler handler = new Handler(mContext.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        preLoadAd();
                    }
                }, 2000);
            }
        }

        @Override
        public void onLoadSuccess() {
            loadSuccess = true;
            loading = false;
            // A success ends the failure streak, so later failures get three fresh retries.
            reloadFailTime = 0;
            setEvent(ADPluginCons.AD_EVENT_RESPONSE_SUCCESS);
        }

        @Override
        public void onClick() {
            setEvent(ADPluginCons.AD_EVENT_CLICK);
        }

    };


    public void showVideo(int position) {
        LogUtil.iT("preLoadtype", preLoadtype);
        // An ad plays only when the current type has an adapter and its load succeeded. Otherwise
        // a new preload starts, unless one is still loading.
        if (adMap.get(preLoadtype) == null || !loadSuccess) {
            LogUtil.iT("preLoadad is null " ,adMap.get(preLoadtype)==null);
            LogUtil.iT("loadSuccess" ,loadSuccess);
            Toast.makeText(mContext, "\u5e7f\u544a\u672a\u52a0\u8f7d\uff0c\u8bf7\u7a0d\u540e\u518d\u770b", Toast.LENGTH_LONG).show();
            if (!loading) {
                this.preLoadAd();
            }
            return;
        }


        setEvent(ADPluginCons.AD_EVENT_SHOW_REQUEST);
        // Stored before showAd so that onCloseAd sees the caller's value when the ad closes.
        this.position = position;
        adMap.get(preLoadtype).showAd(3);
        // Cleared at once so a second call cannot replay the same loaded ad; the next load is
        // scheduled from onCloseAd.
        loadSuccess = false;
    }


    private boolean checkHideFloatView() {
        boolean result = false;
        // The lifetime play count persists in SPUtil across days and is never cleared here.
        int cachTimesAllDay = SPUtil.getInt(mContext, "videoShowTimes", 0);
        SPUtil.setInt(mContext, "videoShowTimes", cachTimesAllDay + 1);

        Date date = new Date();
        // The key comes from Date fields (year counted from 1900, month from 0); it only has to
        // differ from one day to the next.
        String todayStr = new StringBuilder().append(date.getYear()).append("_").append(date.getMonth()).append("_").append(date.getDate()).toString();

        // Only today's count is kept
        int cachTimesOneDay = SPADVideoUtil.getInt(mContext, todayStr, 0);
        // Clearing before the write drops keys from earlier days, so the store holds one entry at
        // most.
        SPADVideoUtil.clear(mContext);
        SPADVideoUtil.setInt(mContext, todayStr, cachTimesOneDay + 1);
        // Example: with a lifetime maximum of 10 and 9 earlier plays, 9 + 1 >= 10 hides the float
        // view even if today's count is low. Either limit alone is enough.
        if (cachTimesAllDay + 1 >= AAASDK.getInstance(mContext).getVideoShowMaxTime() || cachTimesOneDay + 1 >= AAASDK.getInstance(mContext).getVideoShowMaxTimeOneDay()) {
            LogUtil.iT(TAG, "隐藏视频浮标");
            // This class never resets the flag, so showFlowView stays blocked for the rest of this
            // instance's life.
            showFloatViewTimesLimitation = true;
            hideFlowView();
            result = true;
        } else {
            LogUtil.iT(TAG, "用户总次数：" + cachTimesAllDay);
            LogUtil.iT(TAG, "当天总次数：" + cachTimesOneDay);
        }
        return result;
    }

    public void setShowFloatView(boolean isShowFloatView) {
        this.isShowFloatView = isShowFloatView;
    }

    private void initFlowView() {
        // Without a reward listener no service is bound, so the float view never appears and the
        // unbind in destrorFloatView throws and is caught.
        if (CKPay.getInstance().getRewardListener() != null) {
            LogUtil.iT(TAG, "initFlowView");
            Intent intent = new Intent(mContext, FloatViewService.class);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            LogUtil.iT("AAASDK", "\u5956\u52b1\u63a5\u53e3\u672a\u5b9e\u73b0");
        }
    }

    private FloatViewService mFloatViewService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The float view is shown as soon as the service is bound, if isShowFloatView is set.
            // onStart and onStop toggle it afterwards.
            mFloatViewService = ((FloatViewService.FloatViewServiceBinder) iBinder).getService();
            showFlowView();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mFloatViewService = null;
        }
    };

    public void showFlowView() {
        LogUtil.i(TAG, "showFlowView");
        // Showing needs the limit flag clear, the service bound and isShowFloatView set; otherwise
        // the call does nothing.
        if (!showFloatViewTimesLimitation) {
            if (mFloatViewService != null && isShowFloatView) {
                mFloatViewService.showFloat();
            }
        } else {
            LogUtil.i(TAG, "播放次数已经超过限额");
        }
    }

    public void hideFlowView() {
        LogUtil.i(TAG, "hideFlowView");
        // Before the service connects, or after it disconnects, hiding does nothing.
        if (mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }
    }

    private void setActivityCallBack() {
        // Ties the float view to the host activity: shown on start, hidden on stop, and the
        // service unbound on destroy.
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

    private void destrorFloatView() {

        try {
            // unbindService throws IllegalArgumentException when the connection was never bound,
            // as when initFlowView skipped binding; the exception is swallowed.
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {

        }
    }

}
