package com.belrito.android.common.activity;

/**
 * Receives the in-call function (button) the user selected.
 */
public interface CallActionListener {

	void onFunctionSelected(int functionId);
}
