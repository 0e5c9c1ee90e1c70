package com.belrito.android.common.invite;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Call recording state. The mode is the provisioned recording mode ("always",
 * "always-pause-resume", "on-demand", "on-demand-user-start"); without a mode recording is off.
 * Mode and state come from the XSI call recording service (load); each change is sent to it off the
 * caller's thread and reported once the server took it.
 */
public final class RecordingManager {

	private static RecordingManager instance;

	private final CopyOnWriteArrayList<CallSecurityListener> listeners = new CopyOnWriteArrayList<CallSecurityListener>();
	private String recordingMode;
	private volatile boolean started;
	private volatile boolean paused;
	private XsiClient client;

	private RecordingManager() {
	}

	public static synchronized RecordingManager getInstance() {
		if (instance == null) {
			instance = new RecordingManager();
		}
		return instance;
	}

	/** Off the main thread. */
	public void load(XsiClient client) throws XsiException {
		String[] recording = client.getCallRecording();
		this.client = client;
		recordingMode = "never".equals(recording[0]) ? null : recording[0];
		started = "started".equals(recording[1]) || "paused".equals(recording[1]);
		paused = "paused".equals(recording[1]);
	}

	/**
	 * A new listener hears a paused or stopped recording at once (a started one it applies itself),
	 * so its controls start from the state in force.
	 */
	public void addListener(CallSecurityListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			if (isRecordingEnabled() && paused) {
				listener.onRecordingPaused();
			} else if (isRecordingEnabled() && !started) {
				listener.onRecordingStopped();
			}
		}
	}

	public void removeListener(CallSecurityListener listener) {
		listeners.remove(listener);
	}

	/** Sends the state to the server, then sets it and calls report on every listener. */
	private void send(final String state, final boolean nowStarted, final boolean nowPaused, final int report) {
		final XsiClient server = client;
		if (server == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					synchronized (RecordingManager.this) {
						server.setCallRecordingState(state);
						started = nowStarted;
						paused = nowPaused;
					}
				} catch (XsiException e) {
					for (CallSecurityListener l : listeners) {
						if (paused) {
							l.onRecordingPaused();
						} else if (started) {
							l.onRecordingStarted();
						} else {
							l.onRecordingStopped();
						}
					}
					return;
				}
				for (CallSecurityListener l : listeners) {
					if (report == 0) {
						l.onRecordingStarted();
					} else if (report == 1) {
						l.onRecordingPaused();
					} else {
						l.onRecordingStopped();
					}
				}
			}
		}.start();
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
			send("started", true, false, 0);
		}
	}

	public void pauseRecording() {
		if (started) {
			send("paused", true, true, 1);
		}
	}

	public void resumeRecording() {
		if (started && paused) {
			send("started", true, false, 0);
		}
	}

	public void stopRecording() {
		if (started) {
			send("stopped", false, false, 2);
		}
	}
}
