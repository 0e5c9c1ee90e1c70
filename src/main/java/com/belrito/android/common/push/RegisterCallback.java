package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.log.Logger;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.ums.UmsManager;

import org.belrito.common.application.ClientCommonApplication;

import java.util.Map;

/**
 * Holds the token and device key sent with the request, so they are stored only after the server
 * accepts the registration. The XSI registration answers onRequestFinished; the UMS (chat) one,
 * made with the application, answers onResult: it stores the token and device id sent in the
 * request only when code is 0. Success also reports to the connection manager and syncs chat
 * messages. Any other code reports failure. Work runs on a new thread.
 */
final class RegisterCallback implements IResultCallback, UmsManager.ResultCallback {
    final String token;
    final String deviceKey;
    final String deviceId;
    final ClientCommonApplication app;

    RegisterCallback(String token, String deviceKey) {
        this.token = token;
        this.deviceKey = deviceKey;
        this.deviceId = null;
        this.app = null;
    }

    RegisterCallback(String token, String deviceId, ClientCommonApplication app) {
        this.token = token;
        this.deviceId = deviceId;
        this.app = app;
        this.deviceKey = null;
    }

    @Override
    public final void onRequestFinished(final int code, final Variant responseBody, final int statusCode,
                                              final Map<String, String> headers) {
        new Thread() {
            @Override
            public final void run() {
                // On success the stored values are set before updatePushNotifications switches the
                // own-number locations. On failure the stored values stay unchanged.
                if (code == 0) {
                    AppPreferences.setPushToken(token);
                    AppPreferences.setPushRegistrationId(deviceKey);
                    CallController.getInstance().onPNRegisterSuccesfull();
                    PushLocationManager.updatePushNotifications();
                } else {
                    CallController.getInstance().onPNRegisterFailed();
                }
                Logger.logDebug(PushRegistrar.TAG, "Request: newPushNotificationRegistration Code: " + code + "--->" +
                                String.valueOf(responseBody));
            }
        }.start();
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
					Logger.logDebug(UmsPushRegistrar.TAG, "Code chat: " + code
							+ "--->" + status);
				}
			}.start();
		}
	}
