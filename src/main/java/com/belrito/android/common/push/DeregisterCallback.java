package com.belrito.android.common.push;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.log.Logger;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Variant;
import com.belrito.ums.UmsManager;

import java.util.Map;

/**
 * Token and XSI manager are always cleared, but the registration id is dropped only when code is
 * 0, so a later reset sends the delete again. The UMS (chat) deregistration answers onResult: it
 * clears the stored token and device id regardless of the result code, then registers again on
 * the same new thread.
 */
final class DeregisterCallback implements IResultCallback, UmsManager.ResultCallback {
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

	@Override
	public final void onResult(final int code, UmsManager.Status status, Object object) {
		new Thread() {
			@Override
			public void run() {
				SessionUtils.setStoredToken(null);
				SessionUtils.setStoredDeviceId(null);
				Logger.logDebug(UmsPushRegistrar.TAG, "Code: " + code + "--->" + status);
				UmsPushRegistrar.refreshPushToken();
			}
		}.start();
	}
}
