/*
 * Decides whether and which ad to show for the host game, using a JSON config read from the
 * "ad_config" preference. The constructor registers the "ad" and "androidadv2" request types,
 * records when the session started, and hooks onDestroy so the session length is added to a stored
 * total. When a bundled "ad" file exists, or later when asynAction runs, initConfigAndPlugin
 * parses the config. It then picks thresholds through parseBaseParam and sets up the interstitial
 * and banner plugins at once, and the video plugin after a delay. loadAd shows nothing until the
 * paid amount, total minutes and session minutes meet those thresholds, and showAdCheck then
 * routes by ad type to BAAImpl, IAAImpl or VAAImpl.
 */
package com.ck.sdk;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.ck.sdk.aa.floatview.plugin.BAAImpl;
import com.ck.sdk.aa.floatview.plugin.IAAImpl;
import com.ck.sdk.aa.floatview.plugin.VAAImpl;
import com.ck.sdk.aa.floatview.utils.ADCacheDataUtil;
import com.ck.sdk.aa.floatview.utils.SPADVideoUtil;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.bean.ADRateBean;
import com.ck.sdk.database.CkEventTool;
import com.ck.sdk.plugin.CKPay;
import com.ck.sdk.utils.GetCfgParamUtil;
import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.utils.ObjectTranslatorUtils;
import com.ck.sdk.utils.files.CacheDataUtil;
import com.ck.sdk.utils.files.SPUtil;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AAASDK extends CKAdAdapter {
    private static final String TAG = "AAASDK";
    /**
     * Shared instance: getInstance creates it only when none exists, but the constructor also
     * overwrites it, so a direct new replaces it.
     */
    private static AAASDK instance;
    private Handler handler;
    private Activity mContext;
    private JSONObject androidsad;
    private boolean isDependOnPay;
    private boolean isShowAD=true;//是否在后台显示广告
    private boolean isEnableSignAd=false;//是否在CK后台配置,否则需要在后台配置才能显示广告
    private int instHsveShowTime=0;//插屏有广告则累加,当前插屏页的次数
    private int instTime=10000;//几次插屏广告之后显示一次视频广告
    private int maxMoney;
    private int keepTotalTime;
    private int keepOnceTime;
    private int rewardNumber=0;
    private int videoShowMaxTime=1000; //视频最大播放次数
    private int videoShowMaxTimeOneDay= 20;//每天视频最大播放次数
    private int isShowFloatView;//是否显示浮标（视频）
    /**
     * Session start in milliseconds; it is the base for getkeepThisTime and for the duration added
     * to the stored total in onDestroy.
     */
    private long startTimeMillis;
    /**
     * Defaults to 100 until parseBaseParam reads "money" from the pay result (-1 when that key is
     * absent); it is passed to ADCacheDataUtil.checkShowAdByPosition.
     */
    private int money=100;
    public static final String VIDEOSHOWTIMES="videoShowTimes";//视频播放总次数存储key
    private static final String USERTOTALTIME="userTotalTime";//用户使用游戏总时间

    public AAASDK(Activity ctx) {
        mContext = ctx;
        // initSDK runs first so the request types and start time exist before any config is read;
        // without the bundled "ad" file, the config waits for asynAction.
        initSDK();
        if (CacheDataUtil.isMETA_INFFileExist("ad")) {
            initConfigAndPlugin();
        }
        instance = this;
    }
    /**
     * After the first call the ctx argument is ignored and the existing instance is returned.
     */
    public static AAASDK getInstance(Activity ctx) {
        if (instance == null) {
            instance = new AAASDK(ctx);
        }
        return instance;
    }


    private void initSDK(){
        LogUtil.iT("AAASDK 广告初始化","initSDK");
        GetCfgParamUtil.getInstance().addRqTypeAdd("ad");//将广告参数请求添加到请求数组
        GetCfgParamUtil.getInstance().addRqTypeAdd("androidadv2");
        startTimeMillis=System.currentTimeMillis();//记录游戏开始时间
        setActivityCallBack();
    }
    @Override
    public void asynAction(JSONObject data, int from) {
        LogUtil.iT("AAASDK","asynAction");
        // isEnableSignAd is only ever set to true here and never reset; the config is then
        // re-read, so the plugins can be initialised a second time if the constructor already did
        // so.
        if (CacheDataUtil.isEnableSignAd(mContext)){
            isEnableSignAd=true;//是否在CK后台配置
        }
        initConfigAndPlugin();
    }

    @Override
    public void loadAd(int adType, int position) {
        //获取付费金额
        int totalMoney = CacheDataUtil.getUserTotalMoney(mContext);
        LogUtil.iT("AAASDK","getUserTotalMoney:"+totalMoney);
        LogUtil.iT("AAASDK","maxMoney:"+maxMoney);
        // maxMoney is divided by 100 with integer division, e.g. maxMoney 600 gives 6: a total of
        // 7 returns without an ad, while 6 goes on to the time checks.
        if (CacheDataUtil.getUserTotalMoney(mContext)>(maxMoney/100)){//付费金额是否满足,如果满足则不显示广告
            LogUtil.iT("AAASDK","付费金额已满足");
            return;
        }
        //使用时间、当次时间是否超过，否则不显示广告
        if (getTotalTime()<keepTotalTime){//设置使用总时间
            LogUtil.iT("AAASDK","使用总时长未超过");
            return;
        }
        if (getkeepThisTime()<keepOnceTime){//设置当次使用时间
            LogUtil.iT("AAASDK","当次时长未超过");
            return;
        }
        if (!isEnableSignAd&&!isShowAD) {
            LogUtil.iT("AAASDK","后台没有配置isShowAD");
            return;
        }
        showAdCheck(adType, position);

    }

    @Override
    public void closeAA(int adType, int position) {
        if (!isEnableSignAd&&!isShowAD) {
            LogUtil.iT("AAASDK","后台没有配置isShowAD");
            return;
        }
        BAAImpl.getInstance().removeRunble();
    }

    /**
     * 广告显示处理逻辑
     * @param adType 广告类型
     */
    private void showAdCheck(int adType, int position) {
        // androidsad is assigned as soon as the config parses, before the resultCode and config
        // checks, so a disabled config still passes this test.
        if (androidsad == null) {
            LogUtil.iT("AAASDK","广告数据为空，请重新加载");
            return;
        }
        // Type 3 is video, 2 is interstitial and 1 is banner; any other value shows nothing.
        if (adType==3) {
            VAAImpl.getInstance().showVideo(position);//显示视频
        } else if (adType == 2) {
            // 判断是否为该付费用户必须满足的条件
            if (ADCacheDataUtil.checkShowAdByPosition(mContext, position, androidsad,money,isDependOnPay)) {
                // Example with instTime 3: while the counter is 0, 1 or 2 an interstitial shows
                // and the counter rises; at 3 a video shows and the counter resets, giving three
                // interstitials per video.
                if (instHsveShowTime ==instTime){//达到指定插屏次数则显示一次视频
                    VAAImpl.getInstance().showVideo(position);//显示视频
                    instHsveShowTime =0;
                }else{
                    IAAImpl.getInstance().showInst();//显示插屏
                    instHsveShowTime++;
                }
            }
        } else if (adType == 1) {
            BAAImpl.getInstance().showBanner(position);// 显示banner

        }
    }
    /**
     * 初始化广告配置和插件
     */
    private void initConfigAndPlugin() {
        String androidSadContent = SPUtil.getString(mContext,
                "ad_config", null);
        // With no stored config the method returns and leaves any earlier androidsad and plugin
        // state as it was.
        if (androidSadContent == null) {
            return;
        }
        JSONObject adSdkJSONObject = null;
        // On a parse error adSdkJSONObject stays null and overwrites androidsad, so showAdCheck
        // refuses until a valid config is read.
        try {
            adSdkJSONObject = new JSONObject(androidSadContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        androidsad = adSdkJSONObject; // 广告数据赋值
        if (androidsad == null) {
            LogUtil.iT("AAASDK","androidsad is null ");
            return;
        }
        // optInt returns 0 for a missing key, so a config without "resultCode" counts as enabled.
        int isEnable = androidsad.optInt("resultCode");
        if (isEnable != 0) {// 广告开关为“0”不弹广告
            LogUtil.iT("resultCode",androidsad.optInt("resultCode"));
            return;
        }
        JSONArray instl = androidsad.optJSONObject("rate").optJSONArray("instl");
        JSONArray banner = androidsad.optJSONObject("rate").optJSONArray("banner");
        JSONObject config = androidsad.optJSONObject("config");
        if (config == null) {
            LogUtil.iT("config","平台参数错误");
            return;
        }
        // This must run before initFloatView, which reads isShowFloatView, rewardNumber, the keep
        // times and the video limits that it sets.
        parseBaseParam();
        //视频
        initFloatView();
        // 插屏
        List<ADRateBean> adInstRateList = ObjectTranslatorUtils.jsonArray2pojoList(instl, ADRateBean.class);
        // 常驻
        List<ADRateBean> adBannerRateList = ObjectTranslatorUtils.jsonArray2pojoList(banner, ADRateBean.class);

        // 初始化插屏
        IAAImpl.getInstance().init(mContext, adInstRateList, config);
        // 初始化banner
        BAAImpl.getInstance().init(mContext, androidsad,adBannerRateList, config);
        //初始化广告完成事件实例化
        CkEventTool.seBaseAdEvent(100,null,-1);

    }

    /**
     * 后台配置参数
     */
    private void parseBaseParam() {
        // optBoolean gives false when the key is absent, so pay status then never selects the
        // second values.
        isDependOnPay= androidsad.optBoolean("isDependOnPay");
        // A missing interstitial, keep-time, reward or float key keeps the field's current value, so
        // parseInt below never sees an empty string.
        String interstitialTimesJsonStr = androidsad.optString("interstitialTimesChangeVideo", String.valueOf(instTime));

        String maxMoneyStr = androidsad.optString("maxMoney");
        String keepTotalTimeStr = androidsad.optString("keepTotalTime", String.valueOf(keepTotalTime));
        String keepOnceTimeStr = androidsad.optString("keepOnceTime", String.valueOf(keepOnceTime));
        String rewardNumberStr = androidsad.optString("rewardNumber", String.valueOf(rewardNumber));
        String isShowFloatViewStr=androidsad.optString("isShowFloatView", String.valueOf(isShowFloatView));

        String videoShowMaxTimeStr=androidsad.optString("videoShowMaxTime");
        String videoShowMaxTimeOneDayStr=androidsad.optString("videoShowMaxTimeOneDay");
        // Used when a video limit key is missing or empty; they replace the field defaults of 1000
        // and 20 with 2 total and 4 per day.
        String[] videoShowMaxTimeArr={"2","2"};
        String[] videoShowMaxTimeOneDayArr={"4","4"};
        if (!TextUtils.isEmpty(videoShowMaxTimeStr)){
            videoShowMaxTimeArr=videoShowMaxTimeStr.split(";");
        }
        if (!TextUtils.isEmpty(videoShowMaxTimeOneDayStr)){
            videoShowMaxTimeOneDayArr=videoShowMaxTimeOneDayStr.split(";");
        }


        // Each setting may hold "first;second": the first value applies to paying users or when no
        // pay info exists, and the second to non-paying users when isDependOnPay is true.
        String[] instTimeJsonStrArr = interstitialTimesJsonStr.split(";");
        String[] maxMoneyStrArr = maxMoneyStr.split(";");
        String[] keepTotalTimeStrArr = keepTotalTimeStr.split(";");
        String[] keepOnceTimeStrArr = keepOnceTimeStr.split(";");
        String[] rewardNumberArr = rewardNumberStr.split(";");
        String[] isShowFloatViewArr = isShowFloatViewStr.split(";");
        // 如果'isDependOnPay'为true且用户未付费，则读取参数中的第二个值
        String str = SPUtil.getString(mContext,"jsonSdkResult","");
        LogUtil.iT("AAASDK","4网数据："+str);
        // With no stored pay result, every setting takes its first value.
        if(TextUtils.isEmpty(str)){
            LogUtil.iT("AAASDK","未读取到网络支付信息");
            instTime=Integer.parseInt(instTimeJsonStrArr[0]);
            maxMoney=Integer.parseInt(maxMoneyStrArr[0]);
            keepTotalTime=Integer.parseInt(keepTotalTimeStrArr[0]);
            keepOnceTime= Integer.parseInt(keepOnceTimeStrArr[0]);
            rewardNumber= Integer.parseInt(rewardNumberArr[0]);
            isShowFloatView=Integer.parseInt(isShowFloatViewArr[0]);
            videoShowMaxTime=Integer.parseInt(videoShowMaxTimeArr[0]);
            videoShowMaxTimeOneDay=Integer.parseInt(videoShowMaxTimeOneDayArr[0]);

        }else{
            JSONObject jsonObject= null;
            try {
                jsonObject = new JSONObject(str);
                money = jsonObject.optInt("money", -1);//付费金额
                // Example: isDependOnPay true, money 0 and "interstitialTimesChangeVideo" "5;3"
                // give instTime 3, while money 10 gives 5. Only arrays of exactly two values pick
                // the second, so "5;3;1" falls back to 5.
                if (isDependOnPay&&0>=money) { // 非付费用户
                    instTime=instTimeJsonStrArr.length==2 ? Integer.parseInt(instTimeJsonStrArr[1]):Integer.parseInt(instTimeJsonStrArr[0]);
                    maxMoney=maxMoneyStrArr.length==2 ? Integer.parseInt(maxMoneyStrArr[1]):Integer.parseInt(maxMoneyStrArr[0]);
                    keepTotalTime=keepTotalTimeStrArr.length==2 ? Integer.parseInt(keepTotalTimeStrArr[1]):Integer.parseInt(keepTotalTimeStrArr[0]);
                    keepOnceTime= keepOnceTimeStrArr.length==2 ? Integer.parseInt(keepOnceTimeStrArr[1]):Integer.parseInt(keepOnceTimeStrArr[0]);
                    rewardNumber= rewardNumberArr.length==2 ? Integer.parseInt(rewardNumberArr[1]):Integer.parseInt(rewardNumberArr[0]);
                    isShowFloatView=isShowFloatViewArr.length==2 ? Integer.parseInt(isShowFloatViewArr[1]):Integer.parseInt(isShowFloatViewArr[0]);
                    videoShowMaxTime=videoShowMaxTimeArr.length==2 ? Integer.parseInt(videoShowMaxTimeArr[1]):Integer.parseInt(videoShowMaxTimeArr[0]);
                    videoShowMaxTimeOneDay=videoShowMaxTimeOneDayArr.length==2 ? Integer.parseInt(videoShowMaxTimeOneDayArr[1]):Integer.parseInt(videoShowMaxTimeOneDayArr[0]);
                }else {
                    instTime=Integer.parseInt(instTimeJsonStrArr[0]);
                    maxMoney=Integer.parseInt(maxMoneyStrArr[0]);
                    keepTotalTime=Integer.parseInt(keepTotalTimeStrArr[0]);
                    keepOnceTime= Integer.parseInt(keepOnceTimeStrArr[0]);
                    rewardNumber= Integer.parseInt(rewardNumberArr[0]);
                    isShowFloatView=Integer.parseInt(isShowFloatViewArr[0]);
                    videoShowMaxTime=Integer.parseInt(videoShowMaxTimeArr[0]);
                    videoShowMaxTimeOneDay=Integer.parseInt(videoShowMaxTimeOneDayArr[0]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    //浮标
    private void initFloatView() {
        // isShowFloatView holds the per-pay-status value parseBaseParam stored.
        if (isShowFloatView==0){
            LogUtil.iT(TAG, "不显示浮标，不加载视频相关");
        }else{
            JSONArray video = androidsad.optJSONObject("rate").optJSONArray("video");
            // The reward count chosen by pay status is handed to CKPay before the video plugin is
            // scheduled.
            CKPay.getInstance().setRewardNumber(rewardNumber);
            List<ADRateBean> adVideoRateList = ObjectTranslatorUtils.jsonArray2pojoList(video, ADRateBean.class);
            // 获取广告视频已播放次数
            int videoShowTimesAllDay= SPUtil.getInt(mContext, VIDEOSHOWTIMES, 0);
            //按天记录的播放次数
            Date date=new Date();
            // getYear counts from 1900 and getMonth is zero-based, so the key is not a calendar
            // string, but it is distinct for each local day.
            String thisTime=date.getYear()+"_"+date.getMonth()+"_"+date.getDate();
            int videoShowTimesThisDay= SPADVideoUtil.getInt(mContext,thisTime,0);
            LogUtil.iT(TAG,"视频已经播放总次数："+videoShowTimesAllDay+"当天次数："+videoShowTimesThisDay);
            // Both limits are exclusive: with videoShowMaxTimeOneDay 4, a fourth video that day
            // blocks the float view.
            if (videoShowTimesAllDay<videoShowMaxTime&&videoShowTimesThisDay<videoShowMaxTimeOneDay){
                if (handler==null){
                    LogUtil.iT(TAG,"handler 为空");
                    // new Handler() binds to the calling thread's Looper, so this must run on a
                    // thread that has one.
                    handler=new Handler();
                }
                //设置浮标显示时间
                long betweenTime=keepTotalTime-getTotalTime();
                int showFloatViewTime=(int) Math.max(betweenTime,keepOnceTime);
                LogUtil.iT(TAG,showFloatViewTime+"分钟后显示广告浮标");
                Runnable runnable=new Runnable() {
                    @Override
                    public void run() {
                        // androidsad is read when the runnable fires, so the config in effect at
                        // that moment is used, not the one present at scheduling.
                        VAAImpl.getInstance().init(mContext, adVideoRateList,
                                androidsad.optJSONObject("config"),
                                true);

                    }
                };
                // Minutes become milliseconds, e.g. 18 becomes 1,080,000.
                handler.postDelayed(runnable,showFloatViewTime*60*1000);
            }else{
                LogUtil.iT(TAG,"视频播放次数超限，不显示浮标；已经显示总次数："+videoShowTimesAllDay+"当天次数："+videoShowTimesThisDay);
            }

        }
    }


    private void setActivityCallBack(){
        CKSDK.getInstance().setActivityCallback(new ActivityCallbackAdapter() {

            @Override
            public void onDestroy() {
                // The whole session length since startup is added once per onDestroy callback.
                setTotalTime(System.currentTimeMillis()-startTimeMillis);
            }
        });
    }

    /**
     * Returns the value set by the last parseBaseParam, or the field default 1000 before any
     * config.
     */
    public int getVideoShowMaxTime() {
        return videoShowMaxTime;
    }

    /**
     * Returns the value set by the last parseBaseParam, or the field default 20 before any config.
     */
    public int getVideoShowMaxTimeOneDay() {
        return videoShowMaxTimeOneDay;
    }

    /**
     * 设定游戏总使用时长
     * @param thisTimeMillis
     */
    private void setTotalTime(long thisTimeMillis){
        // The stored total is in milliseconds; both branches end with the old total plus this
        // session.
        long userTotalTime=SPUtil.getLong(mContext,USERTOTALTIME,0);
        if(userTotalTime==0) {
            SPUtil.setLong(mContext, USERTOTALTIME, thisTimeMillis);
        }else{
            SPUtil.setLong(mContext, USERTOTALTIME, userTotalTime+thisTimeMillis);
        }

    }

    /**
     * 获取使用时长
     * @return 单位"分钟"
     */
    private long getTotalTime(){
        long userTotalTime=SPUtil.getLong(mContext,USERTOTALTIME,0);
        // Example: 1,500,000 stored ms truncate to 25 minutes, plus the current session's minutes;
        // the current session is stored only in onDestroy, so it is not counted twice.
        userTotalTime=userTotalTime/(1000*60)+getkeepThisTime();
        return userTotalTime;
    }

    /**
     * 当前时间间隔
     * @return 返回"分钟"
     */
    private long getkeepThisTime(){
        // Whole minutes are truncated, e.g. 119,999 ms gives 1; a clock set backwards gives a
        // negative span, which is clamped to 0.
        long keepThisTime=(System.currentTimeMillis()-startTimeMillis)/(1000*60);
        if (keepThisTime<0){
            keepThisTime=0;
        }
        return keepThisTime;
    }
}
