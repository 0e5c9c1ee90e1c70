package com.belrito.android.common.calls.history;

import android.widget.ImageView;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.CallLogEntry;

/**
 * Call-history helpers.
 */
public final class CallHistoryManager {

	private CallHistoryManager() {
	}

	/** Shows the avatar of the call log entry's party, looked up by number and name. */
	public static void populateAvatar(CallLogEntry entry, ImageView view) {
		CallController.getInstance().displayImage(entry.getDisplayName(), entry.getDisplayNumber(), view);
	}
}
