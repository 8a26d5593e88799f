/*
 * Callbacks for the current page and for the start, movement and end of a page gesture.
 */
package com.jalvaren.sdk.view;

/**
 * Listener for page changes and page gestures of a paging view.
 */
public interface OnPageChangedListener {

    void onPageChanged(int currentPage);

    void onPageGestureStart();

    void onPageGestureEnd();

    void onPageGestureMoving(int index);
}
