package com.belrito.android.common.invite;

import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.xsilibrary.core.CallSettingsData;

/**
 * The name of the call center service profile the server assigned to the user (Basic, Standard or
 * Premium), from the services read at login.
 */
public final class UserServicesManager {

	private static UserServicesManager instance;

	private UserServicesManager() {
	}

	public static synchronized UserServicesManager getInstance() {
		if (instance == null) {
			instance = new UserServicesManager();
		}
		return instance;
	}

	/**
	 * Null until the services have been read from the server, or when none is a call center.
	 */
	public String getUserServicesProfileName() {
		CallSettingsData services = SessionUtils.getCallSettingsData();
		return services == null ? null : services.getCallCenterServiceName();
	}

}
