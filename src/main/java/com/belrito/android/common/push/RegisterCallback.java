package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.log.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.Map;

/**
 * Holds the token and device key sent with the request, so they are stored only after the server
 * accepts the registration.
 */
final class RegisterCallback implements IResultCallback {
    final String token;
    final String deviceKey;

    RegisterCallback(String token, String deviceKey) {
        this.token = token;
        this.deviceKey = deviceKey;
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
}
