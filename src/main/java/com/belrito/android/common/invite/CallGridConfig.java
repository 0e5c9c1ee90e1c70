package com.belrito.android.common.invite;

import java.util.TreeMap;

/**
 * Button layout of the call control grids: location to function id (0 mute, 2 speaker/audio
 * source, 4 dialpad, 13 overflow, 18 chat). The phone row shows five; the overflow offers new
 * call (5), transfer (9) and conference (10).
 */
public final class CallGridConfig {

	private static CallGridConfig instance;

	private CallGridConfig() {
	}

	public static synchronized CallGridConfig getInstance() {
		if (instance == null) {
			instance = new CallGridConfig();
		}
		return instance;
	}

	public TreeMap<Integer, Integer> getPhoneGridConfig() {
		TreeMap<Integer, Integer> config = new TreeMap<Integer, Integer>();
		config.put(1, 0);
		config.put(2, 4);
		config.put(3, 2);
		config.put(4, 18);
		config.put(5, 13);
		return config;
	}

	/**
	 * The tablet grid has four slots; its overflow button is fixed.
	 */
	public TreeMap<Integer, Integer> getTabletGridConfig() {
		TreeMap<Integer, Integer> config = new TreeMap<Integer, Integer>();
		config.put(1, 0);
		config.put(2, 4);
		config.put(3, 2);
		config.put(4, 18);
		return config;
	}
}
