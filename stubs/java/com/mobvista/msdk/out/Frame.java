/*
 * Stand-in for the Mobvista ad SDK (an ad service, not rebuilt): a frame of campaigns; this
 * stand-in loads none.
 */
package com.mobvista.msdk.out;

public class Frame {
}
