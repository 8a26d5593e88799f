/*
 * A support Fragment that shows a VideoEndcardBuilder's root view on a black background. configure
 * creates the builder and stores the display options, and it must be called before the view is
 * created. Once the view exists, onViewCreated starts the end card load unless combine mode is
 * set, in which case nothing is loaded here. The host activity's intent supplies the install text
 * and the download-line flag.
 */
package com.jalvaren.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.LogPrinter;

import java.util.List;

public class VideoPlayerDialogFragment extends Fragment {
    VideoEndcardBuilder proxy;

    private boolean autoJump;
    private int endcardDirection;
    private int index;
    private AbsAdModel adModel;
    private int slotId;
    private int showType;
    private boolean combineModel;

    private Activity activity;

    /**
     * All state comes from configure, not from arguments. configure must run before the view is
     * created; a fragment re-created by the system has none of this state and shows no view.
     */
    public VideoPlayerDialogFragment() {
    }

    public void configure(Context context, Activity activity,
                          OnAppcoachAdListener adListener,
                          VideoEndcardBuilder.CloseListener closeListener,
                          boolean autoJump, int endcardDirection,
                          int index, AbsAdModel adModel, int slotId,
                          int showType,boolean combineTemplate) {
        proxy = new VideoEndcardBuilder(context);
        proxy.setAdListener(adListener);
        proxy.setCloseListener(closeListener);

        this.autoJump = autoJump;
        this.endcardDirection = endcardDirection;
        this.index = index;

        this.adModel = adModel;
        this.slotId = slotId;
        this.showType = showType;

        this.combineModel =combineTemplate;

        this.activity =activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when configure has not run.
        if (proxy == null) {
            return null;
        }
        View v = proxy.getRootView();
        v.setBackgroundColor(Color.BLACK);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogPrinter.i("Appcoach","onViewCreated mCombineModel : "+combineModel);
        // In combine mode no load starts here.
        if(!combineModel){
            boolean isLocalPlayAddress = false;
            if(adModel != null && adModel instanceof VideoAds) {
                VideoAds videoAds = (VideoAds) adModel;
                List<VideoAd> videoAdList = videoAds.getVideoAd();
                if(videoAdList != null && videoAdList.size() > 0) {
                    VideoAd ad = videoAdList.get(0);
                    if(ad != null) {
                        String playAddress = ad.getPlayAddress();
                        // Only the first ad is checked. A play address such as "/sdcard/ad.mp4"
                        // counts as local, while an empty address or one starting with a scheme
                        // does not.
                        if(!TextUtils.isEmpty(playAddress) && playAddress.startsWith("/")) {
                            isLocalPlayAddress = true;
                        }
                    }
                }
            }
            // activity must be the non-null host passed to configure, because its intent supplies
            // the install text and the download-line flag, which defaults to true.
            proxy.loadEndcardWithOptions(autoJump, endcardDirection,
                    index, adModel, slotId, showType, activity.getIntent().getStringExtra("endcard_install_text"),
                    isLocalPlayAddress, activity.getIntent().getBooleanExtra("is_show_downloadline", true));
        }
    }
}
