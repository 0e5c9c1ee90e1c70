/*
 * Callbacks ScreenReceiver invokes, from a background thread, when the screen turns on or off.
 */
package com.belrito.android.screen;

public interface ScreenListener {
	public void onScreenOn();
	public void onScreenOff();
}
