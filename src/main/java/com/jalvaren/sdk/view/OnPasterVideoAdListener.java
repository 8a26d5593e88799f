/*
 * Adds the full-screen, skip and detail button presses of a VideoPasterView to the general ad
 * callbacks. Each callback passes the view, and full-screen also passes a fullScreen flag.
 */
package com.jalvaren.sdk.view;

import com.jalvaren.sdk.OnAppcoachAdListener;

/**
 * Events of a VideoPasterView: the ad events plus its full screen, skip and detail buttons.
 */
public interface OnPasterVideoAdListener extends OnAppcoachAdListener {

    void onFullButtonClicked(VideoPasterView view, boolean fullScreen);

    void onSkipAdButtonClicked(VideoPasterView view);

    void onAdDetailButtonClicked(VideoPasterView view);
}
