package com.belrito.android.common.push;

import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.log.Logger;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.ums.UmsManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Stores the token and device id sent in the request only when code is 0. Success also reports to
 * the connection manager and syncs chat messages. Any other code reports failure. Work runs on a
 * new thread.
 */
final class RegisterCallback implements UmsManager.ResultCallback {
		final String token;
		final String deviceId;
		final ClientCommonApplication app;

		RegisterCallback(String token, String deviceId, ClientCommonApplication app) {
			this.token = token;
			this.deviceId = deviceId;
			this.app = app;
		}

		@Override
		public final void onResult(final int code, UmsManager.Status status, Object object) {
			new Thread() {
				@Override
				public void run() {
					if (code == 0) {
						SessionUtils.setStoredToken(token);
						SessionUtils.setStoredDeviceId(deviceId);
						app.getConnectionManager()
								.onPushRegistrationSucceeded();
						ChatManager.getInstance().syncMessages();
					} else {
						app.getConnectionManager().onPushRegistrationFailed();
					}
					Logger.logDebug(PushRegistrar2.TAG, "Code chat: " + code
							+ "--->" + status);
				}
			}.start();
		}
	}
