package com.belrito.android.common.invite;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Personal assistant (service 222) state as last read from the server.
 */
public final class PersonalAssistantManager {

	private static final String TAG = Logger.getClassTag(PersonalAssistantManager.class);
	private static PersonalAssistantManager instance;

	private volatile boolean enabled;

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
			enabled = xsiClient.fetchFeatureData(222).isEnabled();
		} catch (XsiException e) {
			Logger.logException(TAG, "personal assistant refresh failed", e);
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
}
