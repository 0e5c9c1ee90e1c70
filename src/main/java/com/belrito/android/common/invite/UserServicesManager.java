package com.belrito.android.common.invite;

/**
 * The name of the service profile the server assigned to the user.
 */
public final class UserServicesManager {

	private static UserServicesManager instance;

	private String userServicesProfileName;

	private UserServicesManager() {
	}

	public static synchronized UserServicesManager getInstance() {
		if (instance == null) {
			instance = new UserServicesManager();
		}
		return instance;
	}

	/**
	 * Null until the profile has been read from the server.
	 */
	public String getUserServicesProfileName() {
		return userServicesProfileName;
	}

}
