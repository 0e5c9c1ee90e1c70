package com.belrito.android.common.calls;

/**
 * Told by XsiCallManager that server-side (XSI) calls exist, so the UI can show them.
 */
public interface TriggerXsiCallControlUiListener {

	void onExistingXsiCalls();
}
