/*
 * Posts ad-configuration requests to the ad server as a JSON string through OkHttpUtils, with the
 * response delivered to the caller's Callback. It also maps numeric error codes to localized
 * strings looked up by resource name, and forwards tag cancellation to OkHttpUtils.
 */
package com.ck.sdk.aa.http;

import android.content.Context;

import com.ck.sdk.aa.CKADPlatFromSDK;
import com.ck.sdk.aa.util.ResourceUtils;
import com.ck.sdk.http.okhttp.OkHttpUtils;
import com.ck.sdk.http.okhttp.callback.Callback;

import org.json.JSONException;
import org.json.JSONObject;

public class CkAdApiClient {

	

	private static final String VersionName = "1.1.0";
	private static final String HOST = "http://biz1.adserver.example";
	private static final String BASE_URL = HOST + "/ck/a";
	public static final String URL_VERIFICATION_CODE = HOST + "/ck/avcImage";// 获取验证码图片
	public static final String URL_GET_AD = BASE_URL + "/2/0/0";// 获取配置广告

	public final static String URL_UPLOAD_EVENT = BASE_URL + "/e1";//事件上报
	
	
	public final static int SUCCUSS_CODE = 2000;
	
	
	/**
	 * Sends a body shaped as
	 * {"resource":{"a":signId,"c":adType,"d":0,"e":adSize,"j":amount},"version":{"a":"1.1.0"}}.
	 * The ad size comes from the CKADPlatFromSDK singleton.
	 */
	public static void getCkAd(int adType, String signId, int amount, Callback callback){
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject resourceJson = new JSONObject();
			resourceJson.put("a", signId);
			resourceJson.put("c", adType);
			resourceJson.put("d", 0);
			resourceJson.put("e", CKADPlatFromSDK.getInstance().getAdSize());
			resourceJson.put("j", amount);

			JSONObject versionJson = new JSONObject();
			versionJson.put("a", VersionName);

			jsonObject.put("resource", resourceJson);
			jsonObject.put("version", versionJson);
		} catch (JSONException e) {
			// A JSONException is only printed, and the request is still sent with whatever fields
			// were set before it.
			e.printStackTrace();
		}
		
		OkHttpUtils.postString().url(URL_GET_AD).content(jsonObject.toString()).build().execute(callback);
	}
	
	
	
	/**
	 * Codes without a case, including 2000, return the built-in default text. Code 2013 reuses the
	 * 2001 resource, then falls into default, which changes nothing.
	 */
	public static String getErrorMsg(Context context, int errorCode) {

		String errString = "请求失败";
		switch (errorCode) {
			case 2001:
				errString = getString(context, "ck_account_error_2001");
				break;
	
			case 2002:
				errString = getString(context, "ck_account_error_2002");
				break;
			case 2003:
				errString = getString(context, "ck_account_error_2003");
				break;
			case 2004:
				errString = getString(context, "ck_account_error_2004");
				break;
			case 2006:
				errString = getString(context, "ck_account_error_2006");
				break;
			case 2008:
				errString = getString(context, "ck_account_error_2008");
				break;
			case 2009:
				errString = getString(context, "ck_account_error_2009");
				break;
			case 2010:
				errString = getString(context, "ck_account_error_2010");
				break;
			case  2013:
				errString = getString(context, "ck_account_error_2001");	
			default:
				break;
			}
		return errString;
	}
	
	private static String getString(Context context, String name){
		
		// The string id is found by name at runtime through ResourceUtils rather than through a
		// compiled R field.
		return  context.getResources().getString(ResourceUtils.getStringId(context, name));
	}
	
	/**
	 * Unlike the other members, this is an instance method, so it needs a CkAdApiClient object.
	 */
	public void cancelTag(Object tag) {
		OkHttpUtils.getInstance().cancelTag(tag);
	}
}
