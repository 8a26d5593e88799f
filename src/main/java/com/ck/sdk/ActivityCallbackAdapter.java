/*
 * No-op hooks for the game activity's lifecycle events. CKSDK keeps registered instances and calls
 * each hook in turn, so a plugin overrides only the events it needs.
 */
package com.ck.sdk;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Activity 生命周期回调，按需覆盖
 */
public class ActivityCallbackAdapter {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onStart() {
    }

    public void onRestart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }
}
