package com.belrito.android.common.invite;

import java.util.ArrayList;

/**
 * Security classification levels of the user: the levels offered, the default, the level the
 * user selected and the level in force. Enabled once levels are set.
 */
public final class SecurityClassificationManager {

	private final ArrayList<String> levels = new ArrayList<String>();
	private String defaultLevel = "";
	private String selectedLevel = "";
	private String currentLevel = "";
	private SecurityStateListener listener;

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
	 * Only a level from the offered list is taken; any other fails.
	 */
	public void changeLevel(String level) {
		SecurityStateListener l = listener;
		if (level != null && levels.contains(level)) {
			selectedLevel = level;
			currentLevel = level;
			if (l != null) {
				l.onSecurityClassificationChanged(level);
			}
		} else if (l != null) {
			l.onSecurityClassificationChangeFailed();
		}
	}
}
