/*
 * Builds the whole offer wall screen in code and owns the lifecycle parts that the offer wall
 * subclasses share. onCreate reads the title and background color extras and assembles a vertical
 * layout: a title bar above a frame that holds the subclass's content view, with the loading
 * spinner and the empty text centered on top. It then calls the init hook and registers a
 * connectivity receiver. Subclasses fill in buildContentView and getTitleText and may override
 * init, reloadAdData and dispatchOpenAdvistingInfo; the receiver routes back to reloadAdData.
 * Portrait is requested on every resume, and onDestroy unregisters the receiver and reports
 * onAdClose to the listener.
 */
package com.jalvaren.sdk.view.abs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;

public abstract class AbsOfferWallActivity extends BaseActivity {
    /**
     * Title from the extras; when it is null or empty, createTitleBar falls back to getTitleText.
     */
    String title;
    int backgroundColor;
    /**
     * Spinner overlay; it is visible from creation until code hides it.
     */
    LinearLayout loadingLayout;
    /**
     * Retry text overlay, hidden until code shows it after a failed or empty load.
     */
    LinearLayout emptyLayout;
    /**
     * Whatever buildContentView returned; the image and video subclasses attach their adapter only
     * when it is an AbsListView.
     */
    View contentView;
    RelativeLayout titleBar;
    /**
     * The one listener set by registerOnAppcoachAdListener; the activities here pass null as its
     * ad argument.
     */
    protected OnAppcoachAdListener mAdListener;

    protected abstract View buildContentView();

    protected abstract String getTitleText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Both extras are read before createLayout, because createTitleBar uses title and
        // backgroundColor.
        title = getIntent().getStringExtra("title_txt");
        backgroundColor = getIntent().getIntExtra("background_color", -1);
        setContentView(createLayout());
        // init runs after setContentView, so the hook can rely on contentView and emptyLayout
        // already existing.
        init();
        // Paired with unregisterConnectivityReceiver in onDestroy.
        registerConnectivityReceiver();
    }

    @Override
    protected void onResume() {
        // Asks for portrait on each resume and skips the call when portrait is already requested.
        int orientation = getRequestedOrientation();
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onResume();
    }

    protected void init() {

    }

    private View createLayout() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundDrawable(new ColorDrawable(Color.rgb(234, 234, 234)));

        int height = OfferwallHelper.dpToPx(this, 52f);
        LinearLayout.LayoutParams paramTitleBar = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
        paramTitleBar.gravity = Gravity.TOP;
        titleBar = createTitleBar();
        mainLayout.addView(titleBar, paramTitleBar);

        FrameLayout contentLayout = new FrameLayout(this);
        // Zero height with weight 1 lets the content frame take all the height left under the 52
        // dp title bar.
        LinearLayout.LayoutParams paramContent = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
        paramContent.weight = 1;
        // buildContentView is called here during onCreate, before init, so subclasses must be able
        // to build their views at this point.
        contentView = buildContentView();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentLayout.addView(contentView, layoutParams);

        // Added after the content view, so the FrameLayout draws the spinner and then the empty
        // text above it; both share the same centered wrap-content params.
        loadingLayout = createLoadingLayout();
        FrameLayout.LayoutParams loadingParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        loadingParam.gravity = Gravity.CENTER;
        contentLayout.addView(loadingLayout, loadingParam);

        emptyLayout = createEmptyLayout();
        contentLayout.addView(emptyLayout, loadingParam);
        mainLayout.addView(contentLayout, paramContent);
        return mainLayout;
    }

    /**
     * A horizontal row with 8 dp padding that holds a small indeterminate progress bar; nothing
     * here hides it, so it starts visible.
     */
    LinearLayout createLoadingLayout() {
        int padding = OfferwallHelper.dpToPx(this, 8);
        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.setPadding(padding, padding, padding, padding);
        loadingLayout.setOrientation(LinearLayout.HORIZONTAL);

        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
        LinearLayout.LayoutParams paramProgressBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramProgressBar.gravity = Gravity.CENTER_VERTICAL;
        paramProgressBar.setMargins(0, 0, padding, 0);
        loadingLayout.addView(progressBar, paramProgressBar);
        return loadingLayout;
    }

    LinearLayout createEmptyLayout() {
        int padding = OfferwallHelper.dpToPx(this, 8);
        LinearLayout emptyLayout = new LinearLayout(this);
        emptyLayout.setPadding(padding, padding, padding, padding);
        emptyLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView emptyTxt = new TextView(this);
        emptyTxt.setTextColor(Color.rgb(137, 137, 137));
        emptyTxt.setTextSize(16);
        // A string resource with this name in the host app takes precedence; an id of zero means
        // there is none, and a fixed text is picked by OfferwallHelper.isChineseLocale.
        int resId = OfferwallHelper.getResourceId(this, "string", "appcoach_offerwall_empty_txt");
        if (resId != 0) {
            emptyTxt.setText(getResources().getString(resId));
        } else {
            if (OfferwallHelper.isChineseLocale()) {
                emptyTxt.setText("重新加载！");
            } else {
                emptyTxt.setText("please try again!");
            }
        }
        LinearLayout.LayoutParams paramEmptyTxt = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        emptyLayout.addView(emptyTxt, paramEmptyTxt);
        // Hidden by default; the image and video subclasses show it on failure and make it
        // clickable to reload.
        emptyLayout.setVisibility(View.GONE);
        return emptyLayout;
    }

    RelativeLayout createTitleBar() {
        RelativeLayout titleBar = new RelativeLayout(this);
        // Without a color extra the default color is used; a white extra (-1) is kept.
        int color = getIntent().hasExtra("background_color") ? backgroundColor : Color.rgb(24, 29, 30);
        titleBar.setBackgroundColor(color);

        ImageView leftIcon = new ImageView(this);
        // A 38 dp square icon with 8 dp padding and 5 dp side margins, pinned to the left and
        // centered vertically.
        int size = OfferwallHelper.dpToPx(this, 38f);
        int padding = OfferwallHelper.dpToPx(this, 8f);
        RelativeLayout.LayoutParams paramLeftIcon = new RelativeLayout.LayoutParams(size, size);
        paramLeftIcon.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        paramLeftIcon.addRule(RelativeLayout.CENTER_VERTICAL);
        leftIcon.setPadding(padding, padding, padding, padding);
        // The back button is built from two named images for the normal and pressed states;
        // tapping it finishes the activity.
        leftIcon.setImageDrawable(OfferwallHelper.createStateDrawable(this, "wall_back_normal.png", "wall_back_press.png"));
        int margin = OfferwallHelper.dpToPx(this, 5f);
        paramLeftIcon.setMargins(margin, 0, margin, 0);
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.addView(leftIcon, paramLeftIcon);

        TextView titleTxt = new TextView(this);
        titleTxt.setMaxEms(25);
        // Size comes from the "text_size" extra, default 19, in the scaled pixel unit
        // TextView.setTextSize uses.
        int textSize = getIntent().getIntExtra("text_size", 19);
        titleTxt.setTextSize(textSize);
        titleTxt.setTextColor(Color.WHITE);
        RelativeLayout.LayoutParams paramTitleTxt = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramTitleTxt.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The title extra wins; a null or empty one falls back to getTitleText.
        titleTxt.setText(TextUtils.isEmpty(title) ? getTitleText() : title);
        titleTxt.setLayoutParams(paramTitleTxt);
        titleBar.addView(titleTxt);

        return titleBar;
    }

    /**
     * The null checks let these run before createLayout has set the layouts.
     */
    protected void setLoadingLayoutVisibility(int visibility) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(visibility);
        }
    }

    protected void setEmptyLayoutVisibility(int visibility) {
        if (emptyLayout != null) {
            emptyLayout.setVisibility(visibility);
        }
    }

    /**
     * An empty hook that openAd in the image offer wall calls after opening an ad; subclasses may
     * override it.
     */
    protected void dispatchOpenAdvistingInfo(AbsAdModel model) {
    }

    /**
     * Sizes the view to its measured text plus 8 dp on each axis by editing its existing
     * LayoutParams in place; a view without LayoutParams is left unchanged. For example, text 120
     * by 30 px at a density where 8 dp is 16 px gives 136 by 46.
     */
    protected void changeButtonSize(TextView textView) {
        int padding = OfferwallHelper.dpToPx(this, 8);
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        if (params != null) {
            params.width = OfferwallHelper.measureTextWidth(textView.getPaint(), textView.getText().toString())
                    + padding;
            params.height = OfferwallHelper.measureTextHeight(textView.getPaint(), textView.getText().toString())
                    + padding;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver, so no later broadcast calls reloadAdData on this activity; the
        // listener then hears onAdClose with a null ad.
        super.onDestroy();
        unregisterConnectivityReceiver();
        if (mAdListener != null) {
            mAdListener.onAdClose(null);
        }
        LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdClose callback");
    }

    /**
     * Non-null exactly while the receiver is registered.
     */
    private ConnectivityReceiver connectivityReceiver;

    private void registerConnectivityReceiver() {
        // The null check keeps the receiver from being registered twice.
        // unregisterConnectivityReceiver sets it back to null so a later register works again.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, filter);
        }
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    protected void reloadAdData() {

    }

    /**
     * Any broadcast with an available active network calls reloadAdData. The image and video
     * versions load only when idle and holding no ads, so repeated broadcasts do not stack
     * requests.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connMgr = (ConnectivityManager) context
                        .getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                    AbsOfferWallActivity.this.reloadAdData();
                }
            }
        }
    }

    /**
     * Replaces any previous listener; passing null stops the callbacks.
     */
    protected void registerOnAppcoachAdListener(OnAppcoachAdListener listener) {
        mAdListener = listener;
    }
}
