/*
 * Screen actions the hosting activity must provide; CallSurfaceManager casts its activity to this
 * type to call them.
 */
package com.belrito.android.common.activity;

import com.belrito.android.common.calls.Call;

public interface CallActivityCallbacks {

	void showCall(Call call, boolean fromActionCallSelected);

	void showXsiCall();

	void showDialpad();

	void showMissedCalls();

	void refreshCalls();

	void showChatTab();
}
