/*
 * Fetches one image over HTTP off the main thread and hands it to the subclass on the main thread.
 * Any failure is only logged, and no callback happens.
 */
package com.ck.sdk;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.ck.sdk.utils.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程下载一张图片，下载成功后在主线程把它交给 onRecived；失败时只记日志。
 */
public abstract class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
	private static final String TAG = "ImageLoadTask";
	private final String url;

	public ImageLoadTask(String url) {
		this.url = url;
	}

	@Override
	protected Drawable doInBackground(Void... params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each for connect and read, so a stalled server ends in the failure path
			// instead of holding the task.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			try {
				return Drawable.createFromStream(in, url);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogUtil.iT(TAG, "图片下载失败 " + url + " " + e);
			return null;
		} finally {
			// The connection is released on every path, including after a successful return.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Drawable drawable) {
		if (drawable != null) {
			onRecived(drawable);
		}
	}

	public abstract void onRecived(Drawable drawable);
}
