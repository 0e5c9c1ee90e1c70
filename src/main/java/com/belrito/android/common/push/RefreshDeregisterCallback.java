/*
 * Completes a delete sent by PushRegistrar.deregister. On a new thread it clears the stored push
 * token and registration id whatever the result code, logs the result, then registers again.
 */
package com.belrito.android.common.push;

import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.log.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;

import java.util.Map;

final class RefreshDeregisterCallback implements IResultCallback {
    @Override
    public final void onRequestFinished(final int code, final Variant responseBody, final int statusCode,
                                              final Map<String, String> headers) {
        new Thread() {
            @Override
            public final void run() {
                AppPreferences.setPushToken(null);
                AppPreferences.setPushRegistrationId(null);
                Logger.logDebug(PushRegistrar.TAG, "Request: deletePushNotificationRegistration (as part of refreshXsiToken) Code: " +
                                code + "--->" + String.valueOf(responseBody));
                // The id was cleared first, so a later deregister goes straight to registration.
                PushRegistrar.registerPushToken();
            }
        }.start();
    }
}
