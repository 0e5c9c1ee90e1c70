/*
 * Parses a ring-splash push. The caller name is derived from the calling number, or from a
 * localized fallback, which needs CallController's context to be available while parsing.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.util.StringUtils;

import org.belrito.client.app.R;

import java.util.HashMap;

public final class RingSplashNotification extends PushNotification {

	private String user;
	private String sender;
	private String passertedIdentity;
	private boolean privacy;
	private String callerName;

	public RingSplashNotification() {
		super(TYPE_RING_SPLASH);
	}

	public final void parseData(HashMap<String, String> data) {
		user = getValueOrDefault(data, "user", "");
		sender = getValueOrDefault(data, "sender", "");
		passertedIdentity = getValueOrDefault(data, "passertedIdentity", "");
		privacy = Boolean.parseBoolean(getValueOrDefault(data, "privacy", "false"));
		callerName = getValueOrDefault(data, "callingNumber", "");
		// An empty or missing callingNumber is replaced by the string resource for an unknown
		// caller. Otherwise only the user part of the number is kept.
		if (TextUtils.isEmpty(callerName)) {
			callerName = CallController.getInstance().getContext().getString(R.string.call_unknown);
		} else {
			callerName = StringUtils.getUserPart(callerName);
		}
	}
}
