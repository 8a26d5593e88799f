/*
 * Lazily created process-wide singleton, obtained only through the synchronized getInstance;
 * refresh and release have empty bodies and change no state.
 */
package com.jalvaren.sdk.logic;

/**
 * 单例，实例化必须使用getInstance()函数来进行。
 */
public class AdPlaceholderManager {

    private static AdPlaceholderManager instance;

    private AdPlaceholderManager(){
    }

    public synchronized static AdPlaceholderManager getInstance(){
    	if(instance == null){
    		instance = new AdPlaceholderManager();
    	}

    	return instance;
    }

    public void refresh(){
    }

    public void release(){
    }

}
