package com.belrito.android.common.invite;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Call recording state. The mode is the provisioned recording mode ("always",
 * "always-pause-resume", "on-demand", "on-demand-user-start"); without a mode recording is off.
 */
public final class RecordingManager {

	private static RecordingManager instance;

	private final CopyOnWriteArrayList<CallSecurityListener> listeners = new CopyOnWriteArrayList<CallSecurityListener>();
	private String recordingMode;
	private boolean started;
	private boolean paused;

	private RecordingManager() {
	}

	public static synchronized RecordingManager getInstance() {
		if (instance == null) {
			instance = new RecordingManager();
		}
		return instance;
	}

	public void addListener(CallSecurityListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public String getRecordingMode() {
		return recordingMode;
	}

	public boolean isRecordingEnabled() {
		return recordingMode != null;
	}

	public boolean isRecordingStarted() {
		return started;
	}

	public boolean isRecordingPaused() {
		return paused;
	}

	public void startRecording() {
		if (isRecordingEnabled()) {
			started = true;
			paused = false;
			for (CallSecurityListener l : listeners) {
				l.onRecordingStarted();
			}
		}
	}

	public void pauseRecording() {
		if (started) {
			paused = true;
			for (CallSecurityListener l : listeners) {
				l.onRecordingPaused();
			}
		}
	}

	public void resumeRecording() {
		if (started && paused) {
			paused = false;
			for (CallSecurityListener l : listeners) {
				l.onRecordingStarted();
			}
		}
	}

	public void stopRecording() {
		if (started) {
			started = false;
			paused = false;
			for (CallSecurityListener l : listeners) {
				l.onRecordingStopped();
			}
		}
	}
}
