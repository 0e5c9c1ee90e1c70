package com.belrito.android.common.calls;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;

/**
 * Ringtone helpers.
 */
public final class CallTonePlayer {

	private CallTonePlayer() {
	}

	/**
	 * The URI of the phone's default ringtone as a string, or null when none is set.
	 */
	public static String getPhoneRingToneStr(Context context) {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		return uri == null ? null : uri.toString();
	}
}
