/*
 * Payment implementation that hands each pay request to the GooglePlaySDK singleton; the
 * constructor ignores its activity.
 */
package com.ck.sdk;

import android.app.Activity;

public class GooglePlayPay implements IPay {


    public GooglePlayPay(Activity context) {


    }


    @Override
    public void pay(final PayParams data) {
        GooglePlaySDK.getInstance().pay(data);
    }
}
