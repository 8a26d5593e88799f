// Stand-in for the Google Play billing client (com.ck.sdk.GooglePlaySDK), which the project does not
// hold. Billing is not rebuilt: every purchase answers unpaid and is recorded as such.
package com.ck.sdk;

import android.util.Log;

import com.ck.sdk.utils.files.CacheDataUtil;

public class GooglePlaySDK {
    private static final String TAG = "GooglePlaySDK";
    private static GooglePlaySDK instance;

    public static GooglePlaySDK getInstance() {
        if (instance == null) {
            instance = new GooglePlaySDK();
        }
        return instance;
    }

    public void pay(PayParams data) {
        Log.i(TAG, "pay " + data.getProductId() + " price=" + data.getPrice() + ": unpaid (billing stand-in)");
        CacheDataUtil.addPayRecord(CKSDK.getInstance().getContext(), data.getProductId(), data.getPrice(), false);
    }
}
