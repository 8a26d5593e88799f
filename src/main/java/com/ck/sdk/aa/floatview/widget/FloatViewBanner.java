/*
 * Runs an overlay banner as a FrameLayout added straight to the WindowManager; it starts hidden.
 * updateView shows it, swaps its child for the given content and places it from screen-fraction
 * coordinates. Touches on the inflated root view drag the window, and on release it snaps to the
 * left or right screen edge. mWmParams, the cached screen size and mIsRight are shared by
 * positioning, dragging and rotation handling. destroy hides the window and removes it.
 */
package com.ck.sdk.aa.floatview.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ck.sdk.aa.floatview.utils.DensityUtil;
import com.ck.sdk.aa.floatview.utils.ResourceUtils;
import com.ck.sdk.utils.LogUtil;

public class FloatViewBanner extends FrameLayout implements View.OnTouchListener {

    private Context mContext;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWmParams;
    private RelativeLayout rootFloatView;
    /**
     * Finger offset inside the view at ACTION_DOWN, subtracted from raw coordinates so the window
     * does not jump under the finger.
     */
    private float mTouchStartX;
    private float mTouchStartY;
    private boolean mDraging;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mCanHide;
    /**
     * Records which edge the window last snapped to, so a rotation can re-snap it to the new right
     * edge.
     */
    private boolean mIsRight;


    public FloatViewBanner(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        mWmParams = new WindowManager.LayoutParams();
        // From KitKat on the window uses TYPE_TOAST; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            mWmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mWmParams.format = PixelFormat.RGBA_8888;
        // The window does not take key focus, so input keeps going to the window beneath it.
        mWmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWmParams.gravity = Gravity.LEFT | Gravity.TOP;
        mScreenHeight = mWindowManager.getDefaultDisplay().getHeight();
        mWmParams.x = 0;
        // The window starts at the left edge and vertical middle; for example, a height of 1920
        // gives y 960.
        mWmParams.y = mScreenHeight / 2;
        mWmParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWmParams.height = DensityUtil.dip2px(context, 50);
        createView(context);
        // The window is added before hide(), so it exists but stays invisible until updateView
        // calls show().
        mWindowManager.addView(this, mWmParams);
        hide();
    }



    /**
     * A percentX below 0.5 puts the window on the left edge, and anything else puts it at the
     * screen width. y is truncated from percentY times the height, so 0.25 on a 1920 screen gives
     * 480.
     */
    private void updateWmParams(float percentX, float percentY){
        if(percentX<0.5){
            mWmParams.x = 0;
            mIsRight = false;
        }else{
            mWmParams.x = mScreenWidth;
            mIsRight = true;
        }
        mWmParams.y = (int)((mScreenHeight) * percentY);
    }



    /**
     * 当前是否是右边，如果是则更新
     *
     * @param newConfig
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics dm = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;
        // The old position is kept; after rotation only a right-side window gets a new x, the new
        // width. The y value is carried over unchanged.
        int defaultX = mWmParams.x;
        int defaultY = mWmParams.y;
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (mIsRight) {
                    mWmParams.x = mScreenWidth;
                    mWmParams.y = defaultY;
                } else {
                    mWmParams.x = defaultX;
                    mWmParams.y = defaultY;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (mIsRight) {
                    mWmParams.x = mScreenWidth ;
                    mWmParams.y = defaultY;
                } else {
                    mWmParams.x = defaultX;
                    mWmParams.y = defaultY;
                }
                break;
            default:
                break;
        }
        mWindowManager.updateViewLayout(this, mWmParams);
    }

    @SuppressLint("ResourceAsColor")
    private RelativeLayout createView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is looked up by resource name and inflated with no parent, so its layout
        // params are set by hand below.
        rootFloatView = (RelativeLayout) inflater.inflate(ResourceUtils.getLayoutId(context,"banner_widget_float_view"),
                null);
        rootFloatView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        rootFloatView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        rootFloatView.setOnTouchListener(this);
        return rootFloatView;
    }
    /**
     * Creates the root view lazily if it is missing. init always creates it, so this normally
     * returns the same instance.
     */
    public RelativeLayout getRooFloatView() {
        if (rootFloatView == null) {
            createView(mContext);
        }
        return rootFloatView;
    }

    /**
     * The order matters: make visible, drop old content, compute position, add new content, then
     * push the params to the window. For example, (0.7, 0.5) places it on the right edge at
     * mid-height.
     */
    public void updateView(float percentX,float percentY,ViewGroup viewGroup) {
        show();
        removeAllViews();
        updateWmParams(percentX,percentY);
        addView(viewGroup);
        mWindowManager.updateViewLayout(this, mWmParams);
    }
    private final int HANDLER_TYPE_HIDE_LOGO = 100;
    private final int HANDLER_TYPE_CANCEL_ANIM = 101;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        LogUtil.iT("FloatViewBanner","onTouch");
        // Raw coordinates are screen-absolute, unlike getX/getY, which are relative to the touched
        // view.
        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        LogUtil.iT("x",x);
        LogUtil.iT("y",y);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStartX = event.getX();
                mTouchStartY =event.getY();
                mDraging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float mMoveStartX = event.getX();
                float mMoveStartY = event.getY();
                LogUtil.iT("mMoveStartX",mMoveStartX);
                LogUtil.iT("mMoveStartY",mMoveStartY);
                // A movement over 3 pixels on either axis counts as a drag, so small jitter during
                // a tap does not move the window.
                if (Math.abs(mTouchStartX - mMoveStartX) > 3 || Math.abs(mTouchStartY - mMoveStartY) > 3) {
                    mDraging = true;
                    // The window origin is the finger's screen position minus its offset in the
                    // view; a raw x of 500 with a start of 20 gives x 480.
                    mWmParams.x = (int) (x - mTouchStartX);
                    mWmParams.y = (int) (y -mTouchStartY);
                    mWindowManager.updateViewLayout(this, mWmParams);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:

                // On release or cancel the window snaps by its x; at width 1080, an x of 600 (at
                // least 540) goes to 1080 and marks the right side.
                if (mWmParams.x >= mScreenWidth /2){
                    mWmParams.x = mScreenWidth;
                    mIsRight = true;
                }else if (mWmParams.x < mScreenWidth /2){

                    mIsRight = false;
                    mWmParams.x =0;
                }
                mWindowManager.updateViewLayout(this, mWmParams);
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    private void removeFloatView() {
        try {
            // Any exception from removeView, such as when the view is not attached, is printed
            // rather than rethrown.
            mWindowManager.removeView(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the window first, then detaches it from the WindowManager.
     */
    public void destroy() {
        hide();
        removeFloatView();
    }


}
