package com.belrito.android.common.invite;

/**
 * The listener interface for receiving invite events. The class that is
 * interested in processing a invite event implements this interface, and the
 * object created with that class is registered with the invite manager using
 * its setListener method. When the next invite is ready to be shown, that
 * object's method is invoked.
 */
public interface InviteListener {

	/**
	 * On invite changed.
	 */
	void onInviteChanged();
}
