package com.belrito.android.common.invite;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.PersonalAssistantSettings;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Personal assistant (service 222) state as last read from the server; it is on unless its
 * presence is None.
 */
public final class PersonalAssistantManager {

	private static final String TAG = Logger.getClassTag(PersonalAssistantManager.class);
	private static PersonalAssistantManager instance;

	private volatile boolean enabled;
	private volatile PersonalAssistantSettings data;

	private PersonalAssistantManager() {
	}

	public static synchronized PersonalAssistantManager getInstance() {
		if (instance == null) {
			instance = new PersonalAssistantManager();
		}
		return instance;
	}

	/**
	 * Blocking; call off the UI thread. On failure the last known state is kept.
	 */
	public void refresh() {
		XsiClient xsiClient = ClientCommonApplication.getInstance().getXsiClient();
		try {
			data = xsiClient.getPersonalAssistant();
			enabled = data.getPresence() != null && !"None".equals(data.getPresence());
		} catch (XsiException e) {
			Logger.logException(TAG, "personal assistant refresh failed", e);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** The settings last read, or null before the first successful refresh. */
	public PersonalAssistantSettings getData() {
		return data;
	}

	/** Blocking; saves the settings on the server, then reads them back. */
	public void save(PersonalAssistantSettings settings) throws XsiException {
		ClientCommonApplication.getInstance().getXsiClient().setPersonalAssistant(settings);
		refresh();
	}
}
