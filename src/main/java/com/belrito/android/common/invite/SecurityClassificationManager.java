package com.belrito.android.common.invite;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Security classification levels of the user: the levels offered, the default, the level the
 * user selected and the level in force, as the XSI security classification service gives them
 * (load). Enabled once levels are set. The current call runs at the level in force.
 */
public final class SecurityClassificationManager {

	private final ArrayList<String> levels = new ArrayList<String>();
	private String defaultLevel = "";
	private String selectedLevel = "";
	private String currentLevel = "";
	private SecurityStateListener listener;
	private XsiClient client;

	/** Reads the service; the current call takes the level in force. Off the main thread. */
	public void load(XsiClient client) throws XsiException {
		ArrayList<String> values = client.getSecurityClassification();
		this.client = client;
		defaultLevel = values.get(0) != null ? values.get(0) : "";
		selectedLevel = values.get(1) != null ? values.get(1) : defaultLevel;
		currentLevel = selectedLevel;
		levels.clear();
		levels.addAll(values.subList(2, values.size()));
		applyToCall();
	}

	private void applyToCall() {
		Call call = CallController.getInstance().getCurrentCall();
		if (call != null) {
			call.setSecurityLevel(currentLevel);
		}
	}

	public void setListener(SecurityStateListener listener) {
		this.listener = listener;
	}

	public void clearListener() {
		listener = null;
	}

	public boolean isEnabled() {
		return !levels.isEmpty();
	}

	public ArrayList<String> getLevels() {
		return levels;
	}

	public String getDefaultLevel() {
		return defaultLevel;
	}

	public String getSelectedLevel() {
		return selectedLevel;
	}

	public String getCurrentLevel() {
		return currentLevel;
	}

	/**
	 * Only a level from the offered list is taken, and only once the server's service took it (sent
	 * off the caller's thread); anything else fails.
	 */
	public void changeLevel(final String level) {
		final SecurityStateListener l = listener;
		if (level == null || !levels.contains(level) || client == null) {
			if (l != null) {
				l.onSecurityClassificationChangeFailed();
			}
			return;
		}
		final XsiClient server = client;
		new Thread() {
			@Override
			public void run() {
				try {
					server.setSecurityClassification(level);
				} catch (XsiException e) {
					if (l != null) {
						l.onSecurityClassificationChangeFailed();
					}
					return;
				}
				selectedLevel = level;
				currentLevel = level;
				applyToCall();
				if (l != null) {
					l.onSecurityClassificationChanged(level);
				}
			}
		}.start();
	}
}
