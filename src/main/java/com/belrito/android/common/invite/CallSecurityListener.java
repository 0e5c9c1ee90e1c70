package com.belrito.android.common.invite;

/**
 * Receives call recording state changes from the {@link RecordingManager}.
 */
public interface CallSecurityListener {

	void onRecordingStarted();

	void onRecordingStopped();

	void onRecordingPaused();
}
