/*
 * Shows a given ad view in a non-cancelable alert dialog, with a close icon pinned over its
 * top-right corner. A tap on the layout reports an ad click through CkEventTool and, for an "html"
 * resource, opens its link in the system browser. A tap on the icon reports an ad close. Either
 * tap cancels the dialog, which empties the layout, and then tells the listener through onCloseAd,
 * and show() resizes the window to a square scaled from the screen.
 */
package com.ck.sdk.aa.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ck.sdk.aa.bean.ResponseResult;
import com.ck.sdk.aa.database.event.CkEventTool;
import com.ck.sdk.aa.interfaces.InsAdCKSDKListener;
import com.ck.sdk.aa.util.LogUtil;

public class BaseWebViewDialog extends AlertDialog {
	protected final static String TAG = BaseWebViewDialog.class.getSimpleName();
	private Activity mContext; //上下文  
	private View contentView;//对话框中显示的视图内容  
	private RelativeLayout rootViewLayout = null;//对话框的主布局  
	private InsAdCKSDKListener mAdCKSDKListener; //监听器  

	/**
	 * Its b, g and h fields are read only by the two click handlers set up in onCreate.
	 */
	private ResponseResult.Resource resource;

	public BaseWebViewDialog(Activity context, View view, InsAdCKSDKListener adCKSDKListener, ResponseResult.Resource resource) {
		super(context);
		this.mContext = context;
		this.contentView = view;
		this.mAdCKSDKListener = adCKSDKListener;
		this.resource = resource;
		// With cancel disabled, the back key and outside touches leave the dialog open, so users
		// close it through the icon or an ad tap.
		this.setCancelable(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host package must hold a layout named ck_ad_adcontent whose root is a
		// RelativeLayout, or the lookup or the cast fails.
		this.rootViewLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(mContext.getResources().getIdentifier("ck_ad_adcontent", "layout", mContext.getPackageName()), null);
		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The inflated children are dropped and only the root and its attributes are kept, so the
		// layout ends up holding just the content view and the close icon.
		rootViewLayout.removeAllViews();
		//关闭图片
		ImageView ivCancel = new ImageView(mContext);
		ivCancel.setImageResource(mContext.getResources().getIdentifier("ck_ad_cancel", "drawable", mContext.getPackageName()));

		rootViewLayout.setClickable(true);
		rootViewLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LogUtil.iT(TAG, "baseWebView.onClick");
				// A tap anywhere on the root layout counts as an ad click. Only an "html" resource
				// opens its link g in the browser, and the dialog closes in both cases.
				CkEventTool.setAdClick(resource.b, "0");
				if("html".equals(resource.h)) {
					openBrowers(mContext, resource.g);
				} else {
					LogUtil.iT(TAG, "资源不是html格式，转跳功能未实现");
				}
				cancel();
				onMyCkClose();
			}
		});

		ivCancel.setClickable(true);
		ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CkEventTool.setAdClose(resource.b, "0");
				LogUtil.iT(TAG, "关闭广告对话框");
				rootViewLayout.removeAllViews();
				cancel();
				onMyCkClose();
			}
		});

		// The content view is added before the icon, so the icon, as the later child, draws on top
		// of it.
		rootViewLayout.addView(contentView, contentParams);
		RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cancelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rootViewLayout.addView(ivCancel, cancelParams);
		this.setContentView(rootViewLayout);
	}

	private void onMyCkClose(){
		if (this.mAdCKSDKListener!=null){
			this.mAdCKSDKListener.onCloseAd();
		}
	}
	// 系统浏览器打开的方法
	private void openBrowers(Context context, String url) {  
        Intent intent = new Intent();  
        intent.setAction(Intent.ACTION_VIEW);  
        Uri contentUrl = Uri.parse(url);  
        intent.setData(contentUrl);  
        context.startActivity(intent);  
	}  
	 
	@Override  
	public void show() {  
	    super.show();  
	    this.setAttributes(this, 0.8);
	}  
	  
	@Override  
	public void cancel() {  
	    super.cancel();
	    if (rootViewLayout != null) {  	    	
	    	LogUtil.iT(TAG, "cancel()");
	    	rootViewLayout.removeAllViews();  
	    } 
	}  
	   
	/**
	 * Width and height both take the same screen side, so the window is square: portrait uses
	 * display width and landscape uses display height, e.g. a 720-pixel-high landscape screen
	 * gives 576 by 576 at scale 0.8.
	 */
	private void setAttributes(Dialog dialog, double scale) {
		WindowManager windowManager = mContext.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		if (!isLandscape(mContext)) { //非横屏
			params.width = (int) (display.getWidth() * scale);
			params.height = (int) (display.getWidth() * scale);
		} else {
			params.width = (int) (display.getHeight() * scale);
			params.height = (int) (display.getHeight() * scale);
		}
		dialog.getWindow().setAttributes(params);
	}
	// 根据屏幕方向判断当前屏幕是否是横屏  
	// 横屏：true，否则false  
	private boolean isLandscape(Activity context) {
		int orientation = context.getResources().getConfiguration().orientation;
		if (orientation != Configuration.ORIENTATION_LANDSCAPE && orientation != Configuration.ORIENTATION_PORTRAIT) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		} else {
			return false;
		}
	}

}
