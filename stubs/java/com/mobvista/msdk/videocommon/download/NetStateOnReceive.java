/*
 * Stand-in for the Mobvista ad SDK (an ad service, not rebuilt): the connectivity receiver only
 * logs the network state it is told of.
 */
package com.mobvista.msdk.videocommon.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class NetStateOnReceive extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean lost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        Log.i("NetStateOnReceive", lost ? "network lost" : "network changed");
    }
}
