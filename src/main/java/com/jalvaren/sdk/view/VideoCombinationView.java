/*
 * Shows a video ad above or below a horizontal info row holding an app icon, title, description,
 * rating and a download button. The constructor builds the whole view tree once, with the row
 * hidden. registerData passes the ad model to the embedded VideoPlayerLayout, keeps the first
 * VideoAd and fills the row through bindAd. Player events come back through playerListener and go
 * on to adListener with this view as the source. The download button opens the click-through URL
 * of the "complete" line icon and reports a click, and onLayout shrinks the icon and text when the
 * view is shorter than 280 dp.
 */
package com.jalvaren.sdk.view;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.QueryParams;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.model.video.LineIconInfo;
import com.jalvaren.sdk.model.video.VideoAd;
import com.jalvaren.sdk.model.video.VideoAds;
import com.jalvaren.sdk.utils.ImageLoader;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.abs.VideoAdView;

import java.util.ArrayList;

public class VideoCombinationView extends VideoAdView{

    /**
     * Values for descriptionOrientation; every value other than TOP is laid out like BOTTOM.
     */
    public static final int BOTTOM = 0;
    public static final int TOP = 1;

    private VideoPlayerLayout videoPlayer;
    private LinearLayout infoLayout;
    private ImageView appIcon;
    private TextView titleView;
    private TextView descriptionView;
    private Button installButton;
    private RatingView ratingBar;

    /**
     * First ad of the registered VideoAds, null until registerData finds a non-empty list; the
     * click handler, getCurrentAdInfo and bindAd all branch on that null.
     */
    private VideoAd videoAd;

    private int descriptionOrientation = BOTTOM;


    public VideoCombinationView(Context context) {
        this(context,null);
    }

    public VideoCombinationView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * super runs first, then the field initializers, including clickListener and playerListener,
     * then initLayout, so both listeners already exist when initLayout attaches them.
     */
    public VideoCombinationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    private void initLayout(){

        // In this vertical column the player gets weight 1 with zero height, so it takes all the
        // height the wrap-content info row leaves over.
        LinearLayout linearLayout = new LinearLayout(getContext());
        addView(linearLayout,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        videoPlayer = new VideoPlayerLayout(getContext());
        videoPlayer.setAutoPlayVideo(false);
        videoPlayer.loadFullValue(false, false);
        videoPlayer.setForbidEndCard(true);
        videoPlayer.setExecuteOpenClick(true);
        videoPlayer.setOnAppcoachAdListener(playerListener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT,0);
        params.weight = 1;

        linearLayout.addView(videoPlayer,params);


        infoLayout = createInfoLayout();
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        // Inserting at index 0 puts the row above the player; otherwise it is appended below. At
        // this point descriptionOrientation holds the value set by its field initializer.
        if( descriptionOrientation == TOP ){
            linearLayout.addView(infoLayout,0,infoParams);
        }else{
            linearLayout.addView(infoLayout,infoParams);
        }
    }



    /**
     * 设置简介的布局位置，
     * 顶部：{@link #TOP}; 底部：{@link #BOTTOM}
     */
    public void setDescriptionOrientation(int orientation){
        // Only a changed value moves the row, so repeated calls with the same value do no view
        // work.
        if( orientation != descriptionOrientation){
            this.descriptionOrientation = orientation;
            applyDescriptionOrientation();
        }

    }

    public int getDescriptionOrientation(){
        return descriptionOrientation;
    }

    private void applyDescriptionOrientation() {

        // The row is detached and re-added rather than reordered; addView without params keeps the
        // LinearLayout.LayoutParams the row already has, so its full width and wrap height survive
        // the move.
        ViewGroup parent = (ViewGroup) infoLayout.getParent();
        parent.removeView(infoLayout);
        if( descriptionOrientation == TOP ){
            parent.addView(infoLayout,0);
        }else{
            parent.addView(infoLayout);
        }
    }

    private LinearLayout createInfoLayout(){

        // Shared spacing value for the row padding and for the side margins of the icon and the
        // button.
        int p = OfferwallHelper.dpToPx(getContext(), 6);

        LinearLayout layout = new LinearLayout(getContext());

        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(p,p,p,p);

        // Kept hidden until bindAd has real ad data, so an empty row is not shown.
        layout.setVisibility(View.GONE);
        {
            int iconSize = OfferwallHelper.dpToPx(getContext(),52);

            appIcon = new ImageView(getContext());
            appIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            // getResourceId yields 0 when the drawable is not found, and then the icon stays empty
            // until a downloaded bitmap arrives.
            int resId = OfferwallHelper.getResourceId(getContext(),"drawable","appcoach_default_app_icon");
            if( resId != 0 ){
                appIcon.setImageResource(resId);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconSize,iconSize);
            layoutParams.setMargins(p,0,p,0);
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            layout.addView(appIcon,layoutParams);

        }

        {
            LinearLayout textLayout = new LinearLayout(getContext());
            textLayout.setOrientation(LinearLayout.VERTICAL);

            // Zero width with weight 1 lets the text column take exactly the width left between
            // the icon and the button.
            LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                    0,WRAP_CONTENT);
            textLayoutParams.weight = 1;
            layout.addView(textLayout,textLayoutParams);

            titleView = new TextView(getContext());
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setMaxEms(30);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(17);

            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            textLayout.addView(titleView,titleParams);


            descriptionView = new TextView(getContext());
            descriptionView.setEllipsize(TextUtils.TruncateAt.END);
            descriptionView.setMaxLines(2);
            descriptionView.setGravity(Gravity.CENTER_VERTICAL);
            descriptionView.setTextColor(Color.rgb(105,105,105));
            descriptionView.setTextSize(13);

            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    WRAP_CONTENT, WRAP_CONTENT);
            textLayout.addView(descriptionView,textParams);

            ratingBar = new RatingView(getContext());
            // Placeholder rating of 4 out of 5 until bindAd sets the ad's own score.
            ratingBar.setMax(5);
            ratingBar.setRating(4f);
            textLayout.addView(ratingBar,textParams);

        }

        installButton = new Button(getContext());

        installButton.setText(OfferwallHelper.isChineseLocale() ? "下载" : "Download");
        installButton.setTextColor(Color.WHITE);
        installButton.setGravity(Gravity.CENTER);
        installButton.setOnClickListener(clickListener);
        // The size grows with scaledDensity; for example, 12 + 3.0 gives 15 sp on a device whose
        // scaledDensity is 3.
        installButton.setTextSize(12 + getResources().getDisplayMetrics().scaledDensity);
        installButton.setPadding(0,0,0,0);

        installButton.setBackgroundDrawable(OfferwallHelper.createStateDrawable(getContext(),"btn_bg1_normal.9.png","btn_bg1_press.9.png"));

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, WRAP_CONTENT);

        buttonParams.setMargins(p,0,p,0);
        buttonParams.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(installButton,buttonParams);

        return layout;
    }



    /**
     * With an ad bound, the first line icon whose offset is "complete" in any letter case supplies
     * the URL, and the touch coordinates are appended before the offerwall helper opens it. With
     * no ad bound, only the click is reported. With an ad but no line icons, the handler returns
     * before notifyAdClick, so no click is reported.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if( videoAd != null ){

                ArrayList<LineIconInfo> lineIcon = videoAd.getLineIcon();
                if (lineIcon == null || lineIcon.size() == 0) {
                    return;
                }
                for (LineIconInfo lineIconInfo : lineIcon) {

                    if (!TextUtils.isEmpty(lineIconInfo.getOffset()) && lineIconInfo.getOffset().equalsIgnoreCase("complete")) {


                        // downX, downY, upX and upY are not assigned in this class; they are read
                        // as inherited fields and sent as down.x, down.y, up.x and up.y.
                        String parms = QueryParams.joinParams(
                                "down.x="+downX,"down.y="+downY,
                                "up.x="+upX,"up.y="+upY);

                        OfferwallHelper.openOfferwall(getContext(), VideoCombinationView.this, lineIconInfo
                                .getClickThroughUrl()+parms);

                        // Only the first matching line icon is opened, even if several have the
                        // offset "complete".
                        break;
                    }
                }
            }

            notifyAdClick();
        }
    };


    private void bindAd(){

        // Without line icons the row stays hidden, and the title, description and rating are left
        // unset.
        if( videoAd == null || videoAd.getLineIcon() == null || videoAd.getLineIcon().size() <= 0){
            return;
        }

        // icon
        for( LineIconInfo info : videoAd.getLineIcon() ){

            if (TextUtils.isEmpty(info.getProgram()) || !info.getProgram().equalsIgnoreCase(
                    "appicon")) {
                continue;
            }

            // The first entry whose program is "appicon" supplies the icon URL. The icon's current
            // width and height are passed as the target size, and both are 0 if the icon has not
            // been laid out yet.
            ImageLoader.getInstance(getContext()).load( info.getResourceUrl(),appIcon.getWidth(),appIcon.getHeight(),true,true,imageLoadCallback);

            break;
        }



        // star
        float appScore = videoAd.getAppScore();
        // A missing or non-positive score is shown as 4.5 stars instead of an empty bar.
        if (appScore <= 0) {
            appScore = 4.5f;
        }
        ratingBar.setRating(appScore);

        // title & description
        titleView.setText(videoAd.getAdTitle());
        descriptionView.setText(videoAd.getDescription());

        // visibility
        infoLayout.setVisibility(View.VISIBLE);

        // The button is refit after the row becomes visible and its texts are set.
        fitTextView(installButton);
    }

    /**
     * 图片加载回调
     */
    private ImageLoader.ImageLoadCallback imageLoadCallback = new ImageLoader.ImageLoadCallback(){

        @Override
        public void onSuccess(String imgUrl, final Bitmap bitmap) {

            if( appIcon != null && bitmap != null && !bitmap.isRecycled()){
                // post queues the bitmap assignment on the view's UI thread, so it works whichever
                // thread calls onSuccess; the recycled check skips a bitmap that can no longer be
                // drawn.
                post(new Runnable() {
                    @Override
                    public void run() {
                        appIcon.setImageBitmap(bitmap);
                    }
                });
            }
        }

        // On failure the default or previously set icon stays in place.
        @Override
        public void onFailure(String imgUrl) {
        }
    };



    @Override
    protected <T extends AbsAdModel> void registerData(T absAdModel) {

        // Any model that is not VideoAds, null included, is ignored without touching the player.
        if( absAdModel == null || ! (absAdModel instanceof VideoAds) ){
            return;
        }

        VideoAds ads = (VideoAds) absAdModel;

        ArrayList<VideoAd> videoAds = ads.getVideoAd();

        // The player gets the whole model before the list is checked, so it is fed even when there
        // is no VideoAd to show in the row.
        videoPlayer.registerData(absAdModel);

        if( videoAds == null || videoAds.size() <= 0){
            return;
        }

        // Only the first VideoAd fills the row; later entries are not used here.
        videoAd = videoAds.get(0);

        bindAd();

    }


    public void pauseVideo(){
        videoPlayer.pauseVideo();
    }


    /**
     * These styling setters act on the views built in createInfoLayout. When the view is shorter
     * than 280 dp, each layout pass in onLayout overwrites the title, description and button text
     * sizes.
     */
    public void setTitleTextColor(int color){
        titleView.setTextColor(color);
    }

    public void setTitleTextSize(float sp){
        titleView.setTextSize(sp);
    }

    public void setDescriptionTextColor(int color){
        descriptionView.setTextColor(color);
    }

    public void setDescriptionTextSize(float sp){
        descriptionView.setTextSize(sp);
    }

    public void setInstallButtonTextColor(int color){
        installButton.setTextColor(color);
    }
    public void setInstallButtonTextColor(ColorStateList colors){
        installButton.setTextColor(colors);
    }

    public void setInstallButtonText(String buttonText){
        installButton.setText(buttonText);
        // New button text can change the button's needed width, so it is refit here as well.
        fitTextView(installButton);
    }

    public void setEndcardLayoutDirection(int direction){
        videoPlayer.setEndcardLayoutDirction(direction);
    }


    /**
     * Before registerData has bound an ad, videoAd is null and the base class supplies the info.
     */
    @Override
    public Bundle getCurrentAdInfo() {
        if( videoAd == null ){
            return super.getCurrentAdInfo();
        }
        // The bundle carries the video play address under the key "url".
        Bundle bundle = new Bundle();
        bundle.putString("url",videoAd.getPlayAddress());
        return bundle;
    }

    @Override
    public void setOnAppcoachVideoAdListener(OnAppcoachVideoAdListener listener) {
        // videoPlayer is null until initLayout has run, so a call that arrives earlier is ignored
        // rather than failing.
        if( videoPlayer != null ){
            videoPlayer.setOnAppcoachVideoAdListener(listener);
        }
    }




    /**
     * Each callback forwards to adListener with VideoCombinationView.this in place of the player,
     * so listeners see this view as the ad. onDisappear is not forwarded. Each forwarded event is
     * also logged under the "Appcoach" tag, even when adListener is null.
     */
    private OnAppcoachAdListener playerListener = new OnAppcoachAdListener() {

        @Override
        public void onAdLoaded(AbsAdView absAdView) {
            if( adListener != null ){
                adListener.onAdLoaded(VideoCombinationView.this);
            }
            LogPrinter.i("Appcoach", VideoCombinationView.this.getClass().getSimpleName()+" :SDK send onAdLoaded callback");
        }

        @Override
        public void onAdFailure(AbsAdView absAdView, int i) {
            if( adListener != null ){
                adListener.onAdFailure(VideoCombinationView.this,i);
            }
            LogPrinter.i("Appcoach", VideoCombinationView.this.getClass().getSimpleName()+" :SDK send onAdFailure callback");
        }

        @Override
        public void onAdError(AbsAdView absAdView) {
            if( adListener != null ){
                adListener.onAdError(VideoCombinationView.this);
            }
            LogPrinter.i("Appcoach", VideoCombinationView.this.getClass().getSimpleName()+" :SDK send onAdError callback");
        }

        @Override
        public void onDisappear(AbsAdView absAdView) {
        }

        @Override
        public void onAdCompleted(AbsAdView absAdView) {
            if( adListener != null ){
                adListener.onAdCompleted(VideoCombinationView.this);
            }
            LogPrinter.i("Appcoach", VideoCombinationView.this.getClass().getSimpleName()+" :SDK send onAdCompleted callback");
        }

        @Override
        public void onAdClose(AbsAdView absAdView) {
            if( adListener != null ){
                adListener.onAdClose(VideoCombinationView.this);
            }
            LogPrinter.i("Appcoach", VideoCombinationView.this.getClass().getSimpleName()+" :SDK send onAdClose callback");
        }

        @Override
        public void onAdClick(AbsAdView absAdView) {
            if( adListener != null ){
                adListener.onAdClick(VideoCombinationView.this);
            }
            LogPrinter.i("Appcoach", VideoCombinationView.this.getClass().getSimpleName()+" :SDK send onAdClick callback");
        }

        @Override
        public void onAdAppeared(AbsAdView absAdView) {
            if( adListener != null ){
                adListener.onAdAppeared(VideoCombinationView.this);
            }
            LogPrinter.i("Appcoach", VideoCombinationView.this.getClass().getSimpleName()+" :SDK send onAdAppeared callback");
        }
    };



    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        int height = b - t;

        int bMaxHeight = OfferwallHelper.dpToPx(getContext(),280);

        // Only views shorter than 280 dp are scaled; taller ones keep the sizes set in
        // createInfoLayout. For example, if dpToPx gives 840 px for 280 and the height is 630 px,
        // fraction and scale are both 0.75. At 420 px the fraction of 0.5 is raised to the 0.6
        // floor.
        if( bMaxHeight > height ){

            float fraction = (height*1.0f)/bMaxHeight;
            float scale = Math.max(fraction,0.6f);

            // icon
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) appIcon.getLayoutParams();
            // The icon side becomes 52 dp times scale, for example 39 dp at scale 0.75. Its layout
            // params object is changed in place.
            layoutParams.width = layoutParams.height = OfferwallHelper.dpToPx(getContext(),52*scale);

            // title
            this.titleView.setTextSize(14+getResources().getDisplayMetrics().scaledDensity - (int)(scale*8));

            // des
            descriptionView.setTextSize(getResources().getDisplayMetrics().scaledDensity+12 - (int)(scale*8));

            // rating
            ratingBar.setRatingStyle(RatingView.RatingStyle.SMALL);

            // install button
            installButton.setTextSize(getResources().getDisplayMetrics().scaledDensity+12 - (int)(scale*8));
            // The text sizes above subtract (int)(scale*8). At scale 0.75 with scaledDensity 3,
            // the title gets 14 + 3 - 6 = 11 sp and the description and button get 12 + 3 - 6 = 9
            // sp. At scale 0.6 they get 13 and 11 sp. The button is then refit to its new text
            // size.
            fitTextView(installButton);
        }

    }


    @Override
    public void onFailure(Request request, int type, String errormsg) {
        // Base handling runs first, and then the player's loading indicator is hidden so it does
        // not stay on screen after the failed request.
        super.onFailure(request, type, errormsg);
        if( videoPlayer != null ){
            videoPlayer.hideLoading();
        }
    }
}
