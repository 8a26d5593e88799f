/*
 * Builds objects by reflection from a class name, passing an Activity and a String-to-String
 * HashMap to a public (Activity, HashMap) constructor. loadAdPlatObject does not use the instance
 * method here; it goes through PluginFactory instead. It does this only for a platform whose rate
 * is above zero. It fills the map from the config entry named by the platform, casts the result to
 * CKAdAdapter, attaches the listener and stores the adapter in the caller's map under its index.
 */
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

	public Object loadObjectWithParam(String className, Activity context,
			HashMap<String, String> param) {
		Object obj = null;
		LogUtil.iT("PluginFactory-loadObject", className);

		try {
			Class<?> pluginClass = Class.forName(className);
			Constructor<?> constructor = pluginClass.getConstructor(Activity.class,
					HashMap.class);
			// getConstructor only finds a public constructor whose declared types are exactly
			// Activity and HashMap. Any reflective failure leaves obj null, so callers must handle
			// a null result.
			obj = constructor.newInstance(context, param);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			LogUtil.iT("找不到类:", className);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	
	public static void  loadAdPlatObject(
			ADRateBean adRateBean, String adPlatname, String className,int index,JSONObject config,
			AdCKSDKListener adListener,HashMap<Integer,CKAdAdapter>adMap
			,Activity context){
	
		// A rate of zero or below disables the platform, so nothing is loaded and adMap is left
		// untouched.
		if (adRateBean.getRate() > 0) {
		
			HashMap<String, String> hashMapParams = new HashMap<String, String>();
			
			JSONObject platParam = config.optJSONObject(adPlatname);
		
			CommonUtil.parseJSON2Map(platParam,
					hashMapParams);
		
			// The named class must be a CKAdAdapter subtype, or this cast throws
			// ClassCastException.
			CKAdAdapter adObj = (CKAdAdapter) PluginFactory.getInstance()
					.loadObjectWithParam(className, context, hashMapParams);
			if (adObj != null && adMap != null) {
				
				adObj.setAdListener(adListener);
				// Putting at an existing index replaces the adapter stored there earlier.
				adMap.put(index, adObj);
				
			}

		}
	
	}
}
