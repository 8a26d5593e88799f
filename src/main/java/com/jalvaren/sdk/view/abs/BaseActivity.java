/*
 * Base of the SDK's activities. It tells AdPlaceholderManager to release on creation and refresh
 * on destruction, and it marks itself destroyed so hasDestroyed can answer. It also records the
 * last touch down and up coordinates that reach the activity, each -1 until one arrives, for click
 * reporting.
 */
package com.jalvaren.sdk.view.abs;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

import com.jalvaren.sdk.logic.AdPlaceholderManager;

public abstract class BaseActivity extends FragmentActivity {
    private boolean destroyed;
    
    /**Click down touch x*/
    protected int clkTouchDownX = -1;
    /**Click down touch y*/
    protected int clkTouchDownY = -1;
    /**Click up touch x*/
    protected int clkTouchUpX = -1;
    /**Click up touch y*/
    protected int clkTouchUpY = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AdPlaceholderManager.getInstance().release();
    }
    
    /**
     * Default of null; subclasses may override it.
     */
    protected Bundle getCustomeParams(){
        return null;
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        AdPlaceholderManager.getInstance().refresh();
    }

    /**
     * Return whether the activity has been destroyed
     * @return true once onDestroy has run
     */
    protected boolean hasDestroyed() {
        return destroyed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction is not masked, so only the plain down and up actions match; any other action
        // leaves the stored values as they were.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                clkTouchDownX = (int) event.getX();
                clkTouchDownY = (int) event.getY();

                break;
            case MotionEvent.ACTION_UP:
                clkTouchUpX = (int) event.getX();
                clkTouchUpY = (int) event.getY();

                break;
            default:
                break;
        }
        // Returns the superclass result, so recording the coordinates never consumes the event.
        return super.onTouchEvent(event);
    }
}
