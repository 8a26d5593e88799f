/*
 * Base ad view that turns load results into listener callbacks on the main thread, and tracks
 * whether it is attached and where touches land. Results come in through onSuccess or onFailure
 * and go through a main-looper Handler 100 ms later. A success first tells the listener, then
 * hands the response's model to the subclass's registerData. Subclasses supply buildRequest and
 * registerData, and may read isAttached and the recorded down and up coordinates. Attach and
 * detach are passed on to the single AdPlaceholderManager instance.
 */
package com.jalvaren.sdk.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvaren.sdk.IAdResponseCallback;
import com.jalvaren.sdk.OnAppcoachAdListener;
import com.jalvaren.sdk.logic.AdPlaceholderManager;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.logic.Response;
import com.jalvaren.sdk.model.AbsAdModel;
import com.jalvaren.sdk.utils.LogPrinter;
import com.jalvaren.sdk.utils.OfferwallHelper;

public abstract class AbsAdView extends FrameLayout implements IAdResponseCallback {

    /**
     * Set through setOnAppcoachAdListener; each callback checks it for null, so with no listener
     * the events are only logged.
     */
    protected OnAppcoachAdListener adListener;
    /**
     * Starts true, is cleared on detach and set again on attach.
     */
    private boolean attached = true;
    // Delivers load results to the listener on the main thread
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Two message codes are used: 10000000 for a loaded response and 10000001 for a
            // failure; any other code is ignored.
            switch (msg.what) {
                case 10000000:
                    // A null result, as from a call of onSuccess(null, null), is dropped here, so
                    // neither onAdLoaded nor registerData runs.
                    if (msg.obj == null) {
                        break;
                    }
                    if (msg.obj instanceof Response) {
                        LogPrinter.i("devtest", AbsAdView.this.getClass().getSimpleName() + " :SDK send onAdLoaded callback");
                        if (adListener != null) {
                            // The listener hears of the load before registerData fills the view
                            // from the response's model.
                            adListener.onAdLoaded(AbsAdView.this);
                        }
                        Response result = (Response) msg.obj;
                        if (result != null) {
                            registerData(result.model);
                        }
                    }
                    break;
                case 10000001:
                    LogPrinter.i("Appcoach", AbsAdView.this.getClass().getSimpleName() + " :SDK send onAdFailure callback");
                    if (adListener != null) {
                        adListener.onAdFailure(AbsAdView.this, msg.arg1);
                    }
                    break;
            }
        }
    };

    public AbsAdView(Context context) {
        super(context);
    }

    public AbsAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnAppcoachAdListener(OnAppcoachAdListener adListener) {
        this.adListener = adListener;
        LogPrinter.i("Appcoach", "mAdListener = " + this.adListener);
    }

    public OnAppcoachAdListener getOnAppcoachAdListener() {
        return this.adListener;
    }

    protected abstract Request buildRequest(Request request);

    @Override
    public void onSuccess(Request taskDetails, Response result) {
        // Whatever thread calls this, the message is handled on the main looper 100 ms later, with
        // the result carried in obj.
        Message message = handler.obtainMessage(10000000);
        message.obj = result;
        handler.sendMessageDelayed(message, 100);
        LogPrinter.i("Appcoach", "onSuccess  mAdListener = " + adListener + this.getClass().getSimpleName());
    }

    @Override
    public void onFailure(Request taskDetails, int status_code, String msg) {
        // The status code travels in arg1 and reaches the listener unchanged; the text message is
        // not passed on.
        Message message = handler.obtainMessage();
        message.what = 10000001;
        message.arg1 = status_code;
        handler.sendMessageDelayed(message, 100);
    }

    protected void notifyAdClick() {
        LogPrinter.i("Appcoach", getClass().getSimpleName() + " :SDK send onAdClick callback");
        if (adListener != null) {
            adListener.onAdClick(this);
        }
    }

    /**
     * Called on the main thread with the model of a successful, non-null response.
     */
    protected abstract <T extends AbsAdModel> void registerData(T target);

    public Bundle getCurrentAdInfo() {
        return null;
    }

    // Sizes the view to its text plus a fixed padding
    protected void fitTextView(TextView view) {
        // Width and height each get the same 8 dp padding, converted to pixels; the view must
        // already have layout params or this throws.
        int padding = OfferwallHelper.dpToPx(getContext(), 8.0F);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = OfferwallHelper.measureTextWidth(view.getPaint(), view.getText().toString()) + padding;
        params.height = OfferwallHelper.measureTextHeight(view.getPaint(), view.getText().toString()) + padding;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Each attach or detach is passed on to the placeholder manager after the framework's own
        // handling.
        AdPlaceholderManager.getInstance().refresh();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        AdPlaceholderManager.getInstance().release();
    }

    protected boolean isAttached() {
        return attached;
    }

    /**
     * Pointer coordinates of the last down and up seen by onInterceptTouchEvent, in this view's
     * own coordinates, truncated to int; -1 means none seen yet.
     */
    protected int downX = -1, downY = -1;
    protected int upX = -1, upY = -1;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) motionEvent.getX();
                downY = (int) motionEvent.getY();

                break;

            case MotionEvent.ACTION_UP:
                upX = (int) motionEvent.getX();
                upY = (int) motionEvent.getY();
                break;

        }
        // Recording the points never changes dispatch, because interception is left to
        // FrameLayout.
        return super.onInterceptTouchEvent(motionEvent);
    }
}
