package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.log.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.Map;

/**
 * Token and XSI manager are always cleared, but the registration id is dropped only when code is
 * 0, so a later reset sends the delete again.
 */
final class DeregisterCallback implements IResultCallback {
    @Override
    public final void onRequestFinished(final int code, final Variant responseBody, final int statusCode,
                                              final Map<String, String> headers) {
        new Thread() {
            @Override
            public final void run() {
                AppPreferences.setPushToken(null);
                if (code == 0) {
                    AppPreferences.setPushRegistrationId(null);
                }
                CallController.getInstance().clearXsiManager();
                Logger.logDebug(PushRegistrar.TAG, "Request: deletePushNotificationRegistration Code: " + code +
                                "--->" + String.valueOf(responseBody));
            }
        }.start();
    }
}
