/*
 * Full-screen activity that renders the Mobvista Campaign passed by
 * MobvistaNativeInterstitialAdSDK.showAd. onCreate inflates a layout looked up by name through
 * UniR, binds the views, wires the close button and then fills the views from the campaign,
 * downloading the icon and the main image asynchronously with ImageLoadTask. The root view is
 * registered with the adapter's static nativeHandle, and closing finishes the activity and reports
 * onCkCloseAd through the adapter's static instance.
 */
package com.ck.sdk;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ck.sdk.utils.LogUtil;
import com.ck.sdk.aa.widget.UniR;
import com.mobvista.msdk.out.Campaign;

public class NativeInterstitialActivity extends Activity {
	private static final String TAG = NativeInterstitialActivity.class
			.getName();
	private ImageView mIvIcon;
	private ImageView mIvImage;
	private TextView mTvAppName;
	private TextView mTvAppDesc;
	private TextView mTvCta;
	private RelativeLayout mRlClose;
	private StarLevelLayoutView mStarLayout;
	private LinearLayout mLl_Root;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(UniR.getLayoutId("mobvista_native_interstitial"));
		// initView must run first, because setlistener and initData use the bound view fields.
		initView();
		setlistener();
		initData();
		
	}

	private void initData() {
		Campaign mCampaign = (Campaign) getIntent().getSerializableExtra(
				"campaign");
		if (mCampaign != null) {
			String iconUrl = mCampaign.getIconUrl();
			String imageUrl = mCampaign.getImageUrl();
			String appName = mCampaign.getAppName();
			String appDesc = mCampaign.getAppDesc();
			String ad_call = mCampaign.getAdCall();
			// The rating is truncated, so 4.7 becomes 4 stars.
			int rating = (int) mCampaign.getRating();
			
			if (!TextUtils.isEmpty(iconUrl)) {
				// Each download is an anonymous ImageLoadTask whose onRecived callback puts the
				// drawable into its view.
				new ImageLoadTask(iconUrl) {

					@Override
					public void onRecived(Drawable drawable) {

						mIvIcon.setImageDrawable(drawable);

					}

				}.execute();
			}
			// The texts, the rating and the view registration are applied only when an image URL
			// is present; otherwise those views keep their layout defaults.
			if (!TextUtils.isEmpty(imageUrl)) {

				new ImageLoadTask(imageUrl) {

					@Override
					public void onRecived(Drawable drawable) {

						mIvImage.setImageDrawable(drawable);

					}

				}.execute();
				mTvAppName.setText(appName);
				mTvAppDesc.setText(appDesc);
				mTvCta.setText(ad_call);
				mStarLayout.setRating(rating);
				// Registers the root layout with the handler created by the loadNative call that
				// produced this campaign, whose listener turns clicks into onCkClick.
				MobvistaNativeInterstitialAdSDK.nativeHandle.registerView(
						mLl_Root, mCampaign);

			}

		}
	}

	private void setlistener() {
		mRlClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The activity finishes first, and the close is reported only if an adapter
				// instance exists.
				NativeInterstitialActivity.this.finish();
				if(MobvistaNativeInterstitialAdSDK.getInstance()!=null){
					LogUtil.iT(TAG, "MobvistaNativeInterstitial广告关闭了");
					MobvistaNativeInterstitialAdSDK.getInstance().onCkCloseAd();
				}	
				
				
			}
		});
	}

	/**
	 * View ids are resolved by resource name through UniR.
	 */
	private void initView() {
		mIvIcon = (ImageView) findViewById(UniR
				.getViewID("mobvista_interstitial_iv_icon"));
		mIvImage = (ImageView) findViewById(UniR
				.getViewID("mobvista_interstitial_iv_image"));
		mTvAppName = (TextView) findViewById(UniR
				.getViewID("mobvista_interstitial_iv_app_name"));
		mTvAppDesc = (TextView) findViewById(UniR
				.getViewID("mobvista_interstitial_tv_app_desc"));
		mTvCta = (TextView) findViewById(UniR
				.getViewID("mobvista_interstitial_tv_cta"));
		mRlClose = (RelativeLayout) findViewById(UniR
				.getViewID("mobvista_interstitial_rl_close"));
		mStarLayout = (StarLevelLayoutView) findViewById(UniR
				.getViewID("mobvista_interstitial_star"));
		mLl_Root = (LinearLayout) findViewById(UniR.getViewID("mobvista_interstitial_ll_root"));
	}

}
