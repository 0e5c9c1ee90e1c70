/*
 * Two callbacks, each passing a changed string value.
 */
package com.belrito.xmpp.android.iq;

public abstract interface StringEventListener {
	public abstract void onFirstValueChanged(String value);

	public abstract void onSecondValueChanged(String value);
}
