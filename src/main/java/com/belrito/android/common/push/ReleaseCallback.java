/*
 * Completion callback for a UMS unregister request. On a worker thread it clears the stored token
 * and releases the UMS client it was given. The stored device id is cleared only when the result
 * code is 0.
 */
package com.belrito.android.common.push;

import com.belrito.android.log.Logger;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.ums.UmsManager;

final class ReleaseCallback implements UmsManager.ResultCallback {
	final UmsManager client;

	ReleaseCallback(UmsManager client) {
		this.client = client;
	}

	@Override
	public final void onResult(final int code, UmsManager.Status status, Object object) {
		new Thread() {
			@Override
			public void run() {
				SessionUtils.setStoredToken(null);
				// For any non-zero code the device id stays stored, so a later unregister can try
				// again.
				if (code == 0) {
					SessionUtils.setStoredDeviceId(null);
				}
				client.release();
				Logger.logDebug(UmsPushRegistrar.TAG, "Code: " + code + "--->" + status);
			}
		}.start();
	}
}
