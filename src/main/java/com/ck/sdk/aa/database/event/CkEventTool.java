/*
 * Builds analytics events for ad activity and queues them in the local event database through
 * CkEventDaoDbImpl. Each public setter chooses an EventType code; all but setAdRequest go through
 * seBaseAdEvent, which also records the resource id. getBaseEventBean fills the row columns and
 * draws the next per-session index, and setBaseEventData fills the shared JSON keys. addEvent then
 * copies the index into the JSON, stores it as event_data and inserts the row. signId and context
 * come from CKADPlatFromSDK, so events raised before initAdSdk carry a null signId and pass a null
 * context to the DAO.
 */
package com.ck.sdk.aa.database.event;

import com.ck.sdk.aa.CKADPlatFromSDK;
import com.ck.sdk.aa.bean.CkEventBean;
import com.ck.sdk.aa.util.DeviceUtil;
import com.ck.sdk.aa.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来生成并插入事件数据
 */

public class CkEventTool {

    //基础事件
    private static String EVENT_SID = "sid";
    private static String EVENT_SID_INDEX = "sid_index";
    private static String EVENT_IMEI = "imei";
    private static String EVENT_CKAPP_ID = "ckappid";
    private static String EVENT_CHANNEL_ID = "channelid";
    private static String EVENT_IMSI = "imsi";
    private static String EVENT_OCCUR_TIME = "occur_time";
    private static String EVENT_NET_TYPE = "net_type";
    private static String EVENT_ACCID = "accid";
    private static String EVENT_ANDROID_ID = "android_id";
    private static String EVENT_VERSION_NAME = "version_name";
    private static String EVENT_PHONE_MODEL = "phone_model";
    private static String EVENT_OS_VERSION = "os_version";
    private static String EVENT_LANG = "lang";
    private static String EVENT_SIGN_MD5 = "sign_md5";


    //广告事件
    private static String EVENT_AD_RESOURCE_ID = "a";
    private static String SIGNID="b";
    private static String TYPE="c";
    private static String TRIGGER_TIME="d";
    private static String UUID="e";
    private static String PLATFORM="f";

    /**
     * Codes written under key c; setAdRequest uses 1 and the other setters use 2 to 6, 13 and 14.
     */
    class EventType {
        static final int TYPE_AD_REQUEST_PARAM = 1;//广告请求
        static final int TYPE_AD_LOAD = 2;//广告加载
        static final int TYPE_AD_LOAD_SUCCESS = 3;//广告加载成功
        static final int TYPE_AD_SHOW = 4;//广告展示
        static final int TYPE_AD_CLOSE = 5;//广告关闭
        static final int TYPE_AD_CLICK = 6;//广告点击
        static final int TYPE_AD_DOWNLOAD_START = 10;//广告下载开始
        static final int TYPE_AD_DOWNLOAD_CANCEL = 11;//广告下载取消
        static final int TYPE_AD_VIDED_PLAY_KEEP_TIME = 12;//视频播放时长
        static final int TYPE_AD_REQUEST_PARAM_FAIL = 13;//广告请求失败
        static final int TYPE_AD_LOAD_FAIL = 14;//广告加载失败
        static final int TYPE_AD_DOWNLOAD_FAIL = 16;//广告下载失败
        static final int TYPE_AD_VIDED_PLAY_FAIL = 17;//视频播放失败
    }


    /**
     * 广告请求事件
     */
    public static void setAdRequest(String adType) {
        // Unlike seBaseAdEvent, this puts no resource id under key a.
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject eventData = setBaseEventData();
        try {
            eventData.put(TYPE, EventType.TYPE_AD_REQUEST_PARAM);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        addEvent(ckEventBean, eventData);
    }

    /**
     * 广告加载（准备加载webview时）
     */
    public static void setAdLoad(String resourceId, String adType) {
       seBaseAdEvent(EventType.TYPE_AD_LOAD, resourceId);
    }


    /**
     * 广告请求失败
     */
    public static void setAdRequestFail(String resourceId, String adType) {
        seBaseAdEvent(EventType.TYPE_AD_REQUEST_PARAM_FAIL, resourceId);
    }

    /**
     * 广告加载成功
     */
    public static void setAdLoadSuccess(String resourceId, String adType) {
        seBaseAdEvent(EventType.TYPE_AD_LOAD_SUCCESS, resourceId);
    }

    /**
     * 加载广告失败
     */
    public static void setAdLoadFail(String resourceId, String adType) {
        seBaseAdEvent(EventType.TYPE_AD_LOAD_FAIL, resourceId);
    }

    /**
     * 广告展示
     */
    public static void setAdShow(String resourceId, String adType) {
        seBaseAdEvent(EventType.TYPE_AD_SHOW, resourceId);
    }

    /**
     * 广告关闭
     */
    public static void setAdClose(String resourceId, String adType) {
        seBaseAdEvent(EventType.TYPE_AD_CLOSE, resourceId);
    }

    /**
     * 广告点击
     */
    public static void setAdClick(String resourceId, String adType) {
        seBaseAdEvent(EventType.TYPE_AD_CLICK, resourceId);
    }


    /**
     * A JSONException from put is only printed, so the event is still inserted, possibly without
     * these keys.
     */
    private static void seBaseAdEvent(int  type, String resourceId) {
        CkEventBean ckEventBean = getBaseEventBean();
        JSONObject eventData = setBaseEventData();
        try {
            eventData.put(TYPE, type);
            eventData.put(EVENT_AD_RESOURCE_ID, resourceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtil.iT("CkEventTool","插入事件type=" + type);
        addEvent(ckEventBean, eventData);
    }


    private static void addEvent(CkEventBean ckEventBean, JSONObject jsonObject) {
        try {
            // The payload carries the row's index, so the session counter moves once per event.
            jsonObject.put(EVENT_SID_INDEX, ckEventBean.sid_index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This serialized JSON is what findAllEvents and findEventsByCount later parse back.
        ckEventBean.event_data = jsonObject.toString();
        // Resolves the DAO with the context CKADPlatFromSDK holds; only the first resolution uses
        // it.
        CkEventDaoDbImpl.getInstance(CKADPlatFromSDK.getInstance().getContext()).addCkEvent(ckEventBean);
    }


    private static CkEventBean getBaseEventBean() {
        CkEventBean ckEventBean = new CkEventBean();
        ckEventBean.sid = CKADPlatFromSDK.sessionId;
        // getAndIncrement hands out 0, 1, 2 and so on across the process, so the first event after
        // launch gets 0 and the next gets 1; the atomic counter keeps concurrent events from
        // sharing an index.
        ckEventBean.sid_index = CKADPlatFromSDK.sid_index.getAndIncrement();
        // Read separately from the d timestamp in setBaseEventData, so the two can differ by a few
        // milliseconds.
        ckEventBean.occur_time = System.currentTimeMillis();
        return ckEventBean;
    }

    private static JSONObject setBaseEventData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EVENT_SID, CKADPlatFromSDK.sessionId);
            jsonObject.put(SIGNID,CKADPlatFromSDK.getInstance().getSignId());
            jsonObject.put(TRIGGER_TIME,System.currentTimeMillis());
            jsonObject.put(UUID,DeviceUtil.getIMEI(CKADPlatFromSDK.getInstance().getContext()));
            jsonObject.put(PLATFORM, "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


}
