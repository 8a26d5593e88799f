package com.ck.sdk.aa.floatview.utils;

import android.app.Activity;

import com.ck.sdk.PluginFactory;
import com.ck.sdk.adapter.CKAdAdapter;
import com.ck.sdk.bean.ADRateBean;
import com.ck.sdk.interfaces.AdCKSDKListener;
import com.ck.sdk.utils.CommonUtil;
import com.ck.sdk.utils.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.json.JSONObject;

public class ClassUtiil {

	public Object loadObjectWithParam(String userClassName, Activity context,
			HashMap<String, String> param) {
		Object obj = null;
		LogUtil.iT("PluginFactory-loadObject", userClassName);

		try {
			Class<?> claUser = Class.forName(userClassName);
			Constructor<?> conUser = claUser.getConstructor(Activity.class,
					HashMap.class);
			obj = conUser.newInstance(context, param);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			LogUtil.iT("找不到类:", userClassName);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	
	public static void  loadAdPlatObject(
			ADRateBean adInstRateBean, String adPlatname, String className,int index,JSONObject config,
			AdCKSDKListener adInstListener,HashMap<Integer,CKAdAdapter>adMap
			,Activity mContext){
	
		if (adInstRateBean.getRate() > 0) {
		
			HashMap<String, String> hashMapParams = new HashMap<String, String>();
			
			JSONObject chuWangParam = config.optJSONObject(adPlatname);
		
			CommonUtil.parseJSON2Map(chuWangParam,
					hashMapParams);
		
			CKAdAdapter insObj = (CKAdAdapter) PluginFactory.getInstance()
					.loadObjectWithParam(className, mContext, hashMapParams);
			if (insObj != null && adMap != null) {
				
				insObj.setAdListener(adInstListener);
				adMap.put(index, insObj);
				
			}

		}
	
	}
}
