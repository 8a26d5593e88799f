/*
 * Gives one shared instance of ClassUtiil's reflective plugin creation. The instance is made on
 * first use, and its methods come from the superclass.
 */
package com.ck.sdk;

import com.ck.sdk.aa.floatview.utils.ClassUtiil;

/**
 * 插件工厂：loadObjectWithParam 由 ClassUtiil 通过 (Activity, HashMap) 构造方法反射创建插件。
 */
public class PluginFactory extends ClassUtiil {
    private static PluginFactory instance;

    public static PluginFactory getInstance() {
        if (instance == null) {
            instance = new PluginFactory();
        }
        return instance;
    }
}
