/*
 * Resolves resource ids by type and name at run time, in the package of the ad platform SDK's
 * context or, failing that, the CK SDK's. Each public getter fixes one resource type and delegates
 * to the single private lookup.
 */
package com.ck.sdk.aa.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.ck.sdk.CKSDK;
import com.ck.sdk.aa.CKADPlatFromSDK;

public class UniR {
	private static final String DRAWABLE = "drawable";
	private static final String LAYOUT = "layout";
	private static final String ID = "id";
	private static final String COLOR = "color";
	private static final String DIMEN = "dimen";
	private static final String STRING = "string";
	private static final String STYLE = "style";
	private static final String RAW = "raw";

	/**
	 * Returns 0 when nothing matches, after logging an error, so callers must check for 0; if
	 * neither SDK holds a context, ctx.getResources() throws a NullPointerException.
	 */
	private static int getResourcesIdByName(String type, String name) {
		// Without the house-ad SDK set up, the CK SDK's context is used.
		Context ctx = CKADPlatFromSDK.getInstance().getContext();
		if (ctx == null) ctx = CKSDK.getInstance().getContext();
		Resources res = ctx.getResources();
		// The name is the bare entry name, e.g. getDrawableId("ck_ad_cancel") searches the
		// drawable type for ck_ad_cancel.
		int id = res.getIdentifier(name, type, ctx.getPackageName());
		if (id == 0) {
			Log.e("SDK", "找不到"+type+"." + name);
		}
		return id;
	}

	/**
	 * draw文件下文件查找id
	 * 
	 * */
	public static int getDrawableId(String name) {
		return getResourcesIdByName(DRAWABLE, name);
	}

	/**
	 * layout文件下文件查找id
	 * 
	 * */
	public static int getLayoutId(String name) {
		return getResourcesIdByName(LAYOUT, name);
	}

	/**
	 * id文件下文件查找id
	 * 
	 * */
	public static int getViewID(String name) {
		return getResourcesIdByName(ID, name);
	}

	/**
	 * color文件下文件查找id
	 * 
	 * */
	public static int getColorId(String name) {
		return getResourcesIdByName(COLOR, name);
	}

	/**
	 * dimen文件下文件查找id
	 * 
	 * */
	public static int getDimenId(String name) {
		return getResourcesIdByName(DIMEN, name);
	}

	/**
	 * string文件下文件查找id
	 * 
	 * */
	public static int getStringId(String name) {
		return getResourcesIdByName(STRING, name);
	}
	/**
	 * style文件下文件查找id
	 *
	 * */
	public static int getStyleId(String name) {
		return getResourcesIdByName(STYLE, name);
	}

	/**
	 * raw文件下文件查找id
	 * */
	public static int getRawId(String name){
		return getResourcesIdByName(RAW,name);
	}
}
