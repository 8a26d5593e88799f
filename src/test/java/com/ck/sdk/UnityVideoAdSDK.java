package com.ck.sdk;

import android.app.Activity;

import java.util.HashMap;

public class UnityVideoAdSDK extends FakeAdapter {
    public UnityVideoAdSDK(Activity context, HashMap<String, String> params) {
    }
}
