/*
 * An Admob interstitial adapter that takes all of its behaviour from FakeAdapter and ignores the
 * activity and parameters it is given.
 */
package com.ck.sdk;

import android.app.Activity;

import java.util.HashMap;

public class AdmobInterstitialAdSDK extends FakeAdapter {
    public AdmobInterstitialAdSDK(Activity context, HashMap<String, String> params) {
    }
}
