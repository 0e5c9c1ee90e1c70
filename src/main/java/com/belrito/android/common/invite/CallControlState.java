package com.belrito.android.common.invite;

import java.util.Map;
import java.util.TreeMap;

/**
 * In-call functions of a call controlled over XSI. Positions are the grid slots; values are the
 * function ids IncallGrid knows: 1 hold, 6 swap, 7 merge, 9 transfer, 10 conference.
 */
public final class CallControlState implements CallFunctionManager {

	private static CallControlState instance;

	private final TreeMap<Integer, Integer> allFunctions = new TreeMap<Integer, Integer>();
	private final TreeMap<Integer, Integer> visibleFunctions = new TreeMap<Integer, Integer>();

	private CallControlState() {
		allFunctions.put(0, 1);
		allFunctions.put(1, 9);
		allFunctions.put(2, 10);
		allFunctions.put(3, 6);
		allFunctions.put(4, 7);
		bindCallState(false, false, false);
	}

	public static synchronized CallControlState getInstance() {
		if (instance == null) {
			instance = new CallControlState();
		}
		return instance;
	}

	/**
	 * Hold and transfer need call control. With a background call, swap and merge replace
	 * conference; a running conference also offers merge (add participant).
	 */
	public void bindCallState(boolean hasConference, boolean hasBackgroundCall, boolean callControlEnabled) {
		visibleFunctions.clear();
		if (callControlEnabled) {
			visibleFunctions.put(0, 1);
			visibleFunctions.put(1, 9);
		}
		if (hasBackgroundCall) {
			visibleFunctions.put(3, 6);
			visibleFunctions.put(4, 7);
		} else if (hasConference) {
			visibleFunctions.put(4, 7);
		} else {
			visibleFunctions.put(2, 10);
		}
	}

	@Override
	public Map<Integer, Integer> getAllFunctions() {
		return allFunctions;
	}

	@Override
	public TreeMap<Integer, Integer> getVisibleFunctions() {
		return visibleFunctions;
	}
}
