/*
 * Holds the constants shared by the ad plugins. These are network-name strings matched against
 * rate and config entries, broadcast action strings together with the integer types their
 * broadcasts carry, and integer event codes for an ad's lifecycle from init to click.
 */
package com.ck.sdk.aa.floatview;

public class ADPluginCons {
	/** AD插件名字 **/
	public static final String AD_NAME_WPSJ = "WPSJ";
	public static final String AD_NAME_BINGU = "BinGu";
	public static final String AD_NAME_OPPO = "Oppo";
	public static final String AD_NAME_MOBVISTA = "Mobvista";
	public static final String AD_NAME_APPCOACH = "Appcoach";
	public static final String AD_NAME_GDT="GDT";
	public static final String AD_NAME_YOUMI ="YouMi";
	public static final String AD_NAME_DIANVIEW="DianView";
	public static final String AD_NAME_ChuWang="CHUWANG";
	public static final String AD_NAME_UNITY="Unity";
	public static final String AD_NAME_FEIFAN="FeiFan";
	/**
	 * BAAImpl compares these names with equals against ADRateBean names and uses some of them as
	 * config keys, so the exact spelling and case matter.
	 */
	public static final String AD_NAME_ADMOB="AdMob";
	public static final String AD_NAME_VUNGLE="Vungle";
	public static final String AD_NAME_CKHD="CKHD";
	
	
	/** 广播action */
	public static final String PLUGIN_BANNER_BROADCAST_ACTION = "com.ck.sdk.ad.banner.action";
	public static final String BROADCAST_ACTION = "com.example.TestPlugin.r1";
	/** 广播的数据类型 */
	public static final int BROCAST_TYPE_SHOW_BANNER = 1;
	/**
	 * Receivers can only tell broadcast types apart if each one keeps a distinct value.
	 */
	public static final int BROCAST_TYPE_CLOSE_BANNER = 2;
	public static final int BROCAST_TYPE_HOST_ALIVE = 3;

	/** AD插件 事件类型  100 初始化  101 请求开始 102请求回传广告成功  103请求回传广告失败  104 广告展示  105 点击广告 106 请求展示 **/
	public static final int AD_EVENT_INIT = 100;
	public static final int AD_EVENT_REQUEST =  101;
	public static final int AD_EVENT_RESPONSE_SUCCESS = 102;
	public static final int AD_EVENT_RESPONSE_FAIL = 103;
	public static final int AD_EVENT_CLICK = 105;
	/** 广告请求展示 **/
	public static final int AD_EVENT_SHOW_REQUEST = 106;
	/**
	 * The show event keeps code 104 even though it is declared after 106, so the numbers follow
	 * the scheme above and not declaration order.
	 */
	public static final int AD_EVENT_SHOW = 104;


}
