/*
 * Builds one event record for ad platform activity and stores it through CkEventDaoDbImpl. The
 * session id and a shared counter come from CKADPlatFromSDK, so these events share one ordered
 * sequence with its own events.
 */
package com.ck.sdk.database;

import com.ck.sdk.CKSDK;
import com.ck.sdk.aa.CKADPlatFromSDK;
import com.ck.sdk.aa.bean.CkEventBean;
import com.ck.sdk.aa.database.event.CkEventDaoDbImpl;
import com.ck.sdk.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告平台事件（100 初始化 101 请求 102 请求成功 103 请求失败 104 展示 105 点击 106 请求展示），
 * 写入与 CK 广告事件相同的事件表，会话与会话内序号也与其相同。
 */
public class CkEventTool {
    private static final String TAG = "CkEventTool";

    /**
     * @param eventType    事件类型
     * @param platformName 广告平台名，初始化事件为 null
     * @param adType       广告类型，初始化事件为 -1
     */
    public static void seBaseAdEvent(int eventType, String platformName, int adType) {
        CkEventBean bean = new CkEventBean();
        bean.sid = CKADPlatFromSDK.sessionId;
        // getAndIncrement hands out each index once, even when events are logged from several
        // threads.
        bean.sid_index = CKADPlatFromSDK.sid_index.getAndIncrement();
        bean.occur_time = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        try {
            data.put("sid", bean.sid);
            data.put("sid_index", bean.sid_index);
            data.put("event_type", eventType);
            // A null platform name makes put remove the key, so initialization events carry no
            // platform field.
            data.put("platform", platformName);
            data.put("ad_type", adType);
            data.put("occur_time", bean.occur_time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bean.event_data = data.toString();
        LogUtil.iT(TAG, "插入事件type=" + eventType + " platform=" + platformName + " adType=" + adType);
        // The database is opened with CKSDK's context, which is the first activity or else the
        // application.
        CkEventDaoDbImpl.getInstance(CKSDK.getInstance().getContext()).addCkEvent(bean);
    }
}
