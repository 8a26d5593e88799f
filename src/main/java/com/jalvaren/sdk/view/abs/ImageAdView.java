/*
 * An abstract ad view that fetches image ads through the shared ImageAdSingleton obtained in the
 * constructor. buildRequest(slotId, requestNum, scenes) bounds the count and builds an
 * ImageRequest from the token and site id in OfferwallHelper, with this view as the callback. It
 * then hands the request to buildRequest(Request), which returns whatever requestImage returns.
 * Subclasses may cap the count through getRequestMaxNumber and must supply the default drawable.
 */
package com.jalvaren.sdk.view.abs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.jalvaren.sdk.logic.ImageAdSingleton;
import com.jalvaren.sdk.logic.ImageRequest;
import com.jalvaren.sdk.logic.Request;
import com.jalvaren.sdk.utils.OfferwallHelper;
import com.jalvaren.sdk.view.AbsAdView;

public abstract class ImageAdView extends AbsAdView {
    protected ImageAdSingleton requestManager;
    public static final int VERTICAL = 0;
    public static final int HORIZENTAL = 1;

    public ImageAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        requestManager = ImageAdSingleton.getInstance(context);
    }

    public ImageAdView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ImageAdView(Context context) {
        this(context, null);
    }

    protected Request buildRequest(int slotId, int requestNum, int scenes) {
        // Counts of zero or less become 1, then the cap from getRequestMaxNumber applies unless it
        // is -1. For example, 0 gives 1, and 8 with a cap of 5 gives 5.
        requestNum = requestNum <= 0 ? 1 : requestNum;
        int maxNumber = getRequestMaxNumber();
        requestNum = maxNumber == -1 ? requestNum : (requestNum <= maxNumber ? requestNum : maxNumber);
        return buildRequest(ImageRequest.buildInstance(OfferwallHelper.getToken(getContext()), OfferwallHelper.getSiteId(getContext()), slotId, requestNum, scenes, this));
    }
    
	/**
	 * -1 means no cap.
	 */
	protected int getRequestMaxNumber(){
		return -1;
	}
	
	public void setDefaultDrawable(int resId) {
        // Ids of zero or less are ignored.
        if (resId > 0) {
            setDefaultDrawable(getResources().getDrawable(resId));
        }
    }
    
    public abstract void setDefaultDrawable(Drawable drawable);

    @Override
    protected Request buildRequest(Request request) {
        // Anything that is not an ImageRequest, including null, yields null without a request
        // being sent.
        return request != null && request instanceof ImageRequest ? requestManager.requestImage((ImageRequest) request) : null;
    }

   
}
