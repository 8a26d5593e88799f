package com.ck.sdk.aa.database.event;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ck.sdk.aa.bean.ResponseResult;
import com.ck.sdk.aa.callback.GsonCallback;
import com.ck.sdk.aa.util.DeviceUtil;
import com.ck.sdk.aa.util.LogUtil;
import com.ck.sdk.aa.util.SPUtil;
import com.ck.sdk.aa.util.TimeUtils;
import com.ck.sdk.http.okhttp.OkHttpUtils;

import okhttp3.Call;

import org.json.JSONArray;

/**
 * Reschedules itself on the handler, and each run uploads on a fresh thread unless an earlier
 * run's upload is still going. Batches of at most count events are sent, and only sent events are
 * deleted.
 */
public class UploadEventRunable implements Runnable{
	protected final static String TAG = UploadEventRunable.class.getSimpleName();
	private int count = 10;
	private int timeMinute = 1;
	
	private JSONArray result;
	/**
	 * True from a run's start until its chain of batches ends, so a run that falls due meanwhile
	 * sends nothing and cannot resend or delete the rows in flight.
	 */
	private volatile boolean uploading;
	Handler handler = null;
	Context mContext = null;
	
	public UploadEventRunable(Handler handler,Context context) {
		this.handler = handler;
		mContext = context;
	}
	@Override
	public void run() {
		Thread t = new Thread(){
			public void run() {
				boolean networkStates = DeviceUtil.isNetWorkAvailable(mContext);
				if (!networkStates) {
					uploading = false;
					return;
				}
				//老数据超过dates天进行清除
				long uploadTime = SPUtil.getLong(mContext, "uploadTime", 0);
				// Old events are cleared when the last successful upload is older than dates days,
				// counted back from the zero time. For example, with dates of 7 the threshold is
				// 604,800,000 ms.
				if (TimeUtils.getZeroTime() - uploadTime > 24 * 60 * 60 * 1000 * CkEventDaoDbImpl.dates) {
					delOldEvent();
				}
				uploadEvent();
			}

		};
		
		if (!uploading) {
			uploading = true;
			t.start();
		}
		int time = SPUtil.getInt(mContext, "event_interval", -1);
		if(time <= 0){
			time = timeMinute; 
		}
		// The interval from "event_interval" is in minutes, and a missing or non-positive value
		// falls back to timeMinute. For example, 5 gives 300,000 ms.
		handler.postDelayed(this, time * 60 * 1000);
	}
	
	/**
	 * 删除N天前的旧事件
	 */
	private void delOldEvent() {
		int count = CkEventDaoDbImpl.getInstance(mContext).finEventCountByTime();
		if (count < 1) {
			Log.i("test","未查询到N天前的相关数据");
		}else {
			Log.i("test","查询到天前数据长度 ："+count+"并进行删除");
			CkEventDaoDbImpl.getInstance(mContext).delOldEvent();
		}
	}

	private void uploadEvent() {
		String data = selectEventByCount();
		if (TextUtils.isEmpty(data)) {
			uploading = false;
			return;
		}
		// Captured before the async call because the next batch query reassigns result. The delete
		// must remove exactly the rows sent here.
		final int length = result.length();
		String url = "http://api.example/ck/a/e1";
		if (url!= null && !TextUtils.isEmpty(url)) {
			LogUtil.iT("广告事件上传data", data);
			LogUtil.iT("事件url",url);
			OkHttpUtils.postString()
			.url(url)
			.content(data)
			.build()
			.execute(new GsonCallback() {
				@Override
				public void onResponse(ResponseResult response, int id) {
					LogUtil.iT(TAG,"onResponse");
					// Set only on success, so failed uploads never postpone the old-event cleanup.
					SPUtil.setLong(mContext, "uploadTime", System.currentTimeMillis());
					CkEventDaoDbImpl.getInstance(mContext).delEventByCount(length);
					// A full batch means more rows may remain, so upload again. A short batch ends
					// the chain.
					if(length == count){
						LogUtil.iT(TAG,"继续查找广告事件数据");
						uploadEvent();
					} else {
						uploading = false;
					}
				}

				@Override
				public void onError(Call call, Exception e, int id) {
					LogUtil.iT(TAG,"onError");
					uploading = false;
				}
			});
		}
	}

	/**
	 * 查询前count条数据，无数据时返回null
	 * @return 数据的JSON字符串
	 */
	private String selectEventByCount() {
		String dataStr = null;
		result = CkEventDaoDbImpl.getInstance(mContext).findEventsByCount(count);
		if (result == null || result.length() == 0) {
			Log.i("test","未查询到相关数据");
		}else {
			Log.i("test","查询到的数据条数为=="+result.length());
			dataStr = result.toString();
		}
		return dataStr;
	}
}
