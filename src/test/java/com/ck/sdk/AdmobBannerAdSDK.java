/*
 * An Admob banner adapter that takes all of its behaviour from FakeAdapter and ignores the
 * activity and parameters it is given.
 */
package com.ck.sdk;

import android.app.Activity;

import java.util.HashMap;

public class AdmobBannerAdSDK extends FakeAdapter {
    public AdmobBannerAdSDK(Activity context, HashMap<String, String> params) {
    }
}
