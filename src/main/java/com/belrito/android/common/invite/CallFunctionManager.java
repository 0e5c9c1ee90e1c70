package com.belrito.android.common.invite;

import java.util.Map;
import java.util.TreeMap;

/**
 * Supplies in-call functions as position to function id maps.
 */
public interface CallFunctionManager {

	/**
	 * Every function that can be shown, keyed by position.
	 */
	Map<Integer, Integer> getAllFunctions();

	/**
	 * The functions to show now, keyed by position.
	 */
	TreeMap<Integer, Integer> getVisibleFunctions();
}
