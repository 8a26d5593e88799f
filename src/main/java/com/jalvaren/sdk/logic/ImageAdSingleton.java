/*
 * Holds one ImageAdEngine subclass instance per process; the Context given to the first
 * getInstance call builds it, and later Context arguments are ignored.
 */
package com.jalvaren.sdk.logic;

import android.content.Context;

public final class ImageAdSingleton extends ImageAdEngine {

    private static ImageAdSingleton instance;

    private ImageAdSingleton(Context context){
        super(context);
    }

    /**
     * 获得单态模型
     */
    public synchronized static ImageAdSingleton getInstance(Context context){
        if(instance == null){
            instance = new ImageAdSingleton(context);
        }

        return instance;
    }


}
