package com.belrito.android.common.push;

import com.belrito.android.log.Logger;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.ums.UmsManager;

/**
 * Clears the stored token and device id regardless of the result code. It then registers again on
 * the same new thread.
 */
final class DeregisterCallback implements UmsManager.ResultCallback {
	@Override
	public final void onResult(final int code, UmsManager.Status status, Object object) {
		new Thread() {
			@Override
			public void run() {
				SessionUtils.setStoredToken(null);
				SessionUtils.setStoredDeviceId(null);
				Logger.logDebug(PushRegistrar2.TAG, "Code: " + code + "--->" + status);
				PushRegistrar2.refreshPushToken();
			}
		}.start();
	}
}
