/*
 * CallController calls onCallInfoUpdated with the current call, if any, then updateCurrentCalls
 * after each list change; a call ending while incoming or waiting also gets its own callback.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

/**
 * Receives changes of CallController's call list.
 */
public interface ActiveCallsUpdateListener {

	void onCallInfoUpdated(Call call);

	void onWaitingCallTerminated();

	void onIncomingCallTerminated();

	void onAnswerCallViaBluetooth();

	void onDeclineCallViaBluetooth();

	void updateCurrentCalls();

	void showChatTab();

	void showDialpadTab();

	void hideDialpadTab();
}
