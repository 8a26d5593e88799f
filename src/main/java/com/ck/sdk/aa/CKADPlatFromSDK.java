/*
 * Holds process-wide ad SDK settings: the host context and signId stored by initAdSdk, the ad size
 * string, and the session id and event counter that CkEventTool stamps on every event. initAdSdk
 * also starts the event upload task, posting UploadEventRunable on a Handler after 500 ms.
 */
package com.ck.sdk.aa;

import android.content.Context;
import android.os.Handler;

import com.ck.sdk.aa.database.event.UploadEventRunable;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class CKADPlatFromSDK {
    private static CKADPlatFromSDK instance;
    private Context context;//上下文

    public static int AD_TYPE_INS = 0;//插屏
    public static int AD_TYPE_BANNER = 1;//横幅


    private String adSize = "300*300";//广告尺寸


    public static AtomicInteger sid_index = new AtomicInteger(0);//会话内事件序号
    /**
     * A random UUID without hyphens (32 hex characters), fixed for the process once the class
     * loads.
     */
    public static String sessionId = UUID.randomUUID().toString().replace("-", "");
    private String signId;

    private Handler handler;
    private UploadEventRunable uploadEventRunable;

    private CKADPlatFromSDK() {
    }

    public static CKADPlatFromSDK getInstance() {
        if (instance == null) {
            instance = new CKADPlatFromSDK();
        }
        return instance;
    }

    public String getSignId() {
        return signId;
    }

    public void initAdSdk(Context context, String signId) {
        this.signId=signId;
        this.context = context;
        initEventTask();
    }


    public String getAdSize() {
        return adSize;
    }

    public void setAdSize(String adSize) {
        this.adSize = adSize;
    }

    private void initEventTask() {
        // Repeated initAdSdk calls update signId and context but start no second task; new
        // Handler() binds to the calling thread's Looper.
        if (handler == null) {
            handler = new Handler();
            uploadEventRunable = new UploadEventRunable(handler, context);
            handler.postDelayed(uploadEventRunable, 500);
        }
    }

    public Context getContext() {
        return context;
    }

}
