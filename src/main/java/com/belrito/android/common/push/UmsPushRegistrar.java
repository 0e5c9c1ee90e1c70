/*
 * Registers and deregisters this device with the UMS server for push delivery, using the Firebase
 * token and the client from PushMessageHandler.getClient. The device id stored in SessionUtils
 * decides the path: with none stored, deregisterPushAsync registers instead. unregisterPushAsync
 * only releases clients in that case. Failures to get a token are reported to the connection
 * manager.
 */
package com.belrito.android.common.push;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.log.Logger;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.util.AppUtils;
import com.belrito.ums.UmsManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.belrito.common.application.ClientCommonApplication;

public class UmsPushRegistrar {
	
	static final String TAG = Logger.getClassTag(UmsPushRegistrar.class);
	
	public static void deregisterPushAsync() {
		new Thread() {
			@Override
			public void run() {
				String storedDeviceId = SessionUtils.getStoredDeviceId();
				// With no device id registered there is nothing to remove, so this path registers
				// the device instead.
				if (TextUtils.isEmpty(storedDeviceId)) {
					refreshPushToken();
					return;
				}
				try {
					String token = FirebaseInstanceId.getInstance().getToken();
					// Without a Firebase token, the failure is reported and no request is sent.
					if (TextUtils.isEmpty(token)) {
						ClientCommonApplication.getInstance().getConnectionManager().onPushRegistrationFailed();
					} else {
						UmsManager client = ClientCommonApplication.getInstance().getPushMessageHandler().getClient();
						client.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager()
								.getUserId(), storedDeviceId, new DeregisterCallback());
					}
				} catch (final Exception e) {
					Logger.logException(TAG, "sendDeregistrationToServer failed.", e);
				}
			};
		}.start();
	}

	/**
	 * Starts only when a device id is stored. The client is fetched and reset on the caller's
	 * thread, before a sign-in that follows can build its own, so this thread releases only the
	 * old one, while later getClient calls build a new one. With nothing registered the client,
	 * built with the signed-out user's credentials, is dropped and released at once.
	 */
	public static void unregisterPushAsync() {
		if (TextUtils.isEmpty(SessionUtils.getStoredDeviceId())) {
			try {
				UmsManager client = ClientCommonApplication.getInstance().getUmsProvider().getUmsManager();
				ClientCommonApplication.getInstance().getUmsProvider().clearUmsManager();
				if (client != null) {
					client.release();
				}
			} catch (final Exception e) {
				Logger.logException(TAG, "releasing the UMS client failed.", e);
			}
		} else {
			final UmsManager client;
			try {
				client = ClientCommonApplication.getInstance().getPushMessageHandler().getClient();
				ClientCommonApplication.getInstance().getPushMessageHandler().resetClient();
			} catch (final Exception e) {
				Logger.logException(TAG, "sendDeregistrationToServer failed.", e);
				return;
			}
			new Thread() {
				@Override
				public void run() {
					try {
						String storedDeviceId = SessionUtils.getStoredDeviceId();
						// Read again on the worker thread. If the id was cleared after the check
						// on the caller's thread, only the token is cleared and the client is
						// released, without a server call.
						if (storedDeviceId == null) {
							SessionUtils.setStoredToken(null);
							client.release();
						} else {
							client.unregisterDevice(ClientCommonApplication.getInstance().getXmppManager().getUserId(), storedDeviceId, new ReleaseCallback(client));
						}
					} catch (final Exception e) {
						Logger.logException(TAG, "sendDeregistrationToServer failed.", e);
					}
				};
			}.start();
		}
	}
	
	/**
	 * Sends one registration request and reports failure to the connection manager when no token
	 * is available or any step throws. This includes a missing package, getClient failing, or a
	 * null client.
	 */
	static void refreshPushToken() {
		try {
			String token = FirebaseInstanceId.getInstance().getToken();
			if (TextUtils.isEmpty(token)) {
				ClientCommonApplication.getInstance().getConnectionManager().onPushRegistrationFailed();
				return;
			}

			ClientCommonApplication application = ClientCommonApplication.getInstance();
			PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
			String version = packageInfo.versionName;
			String appId = packageInfo.packageName;
			String clientDeviceIdentity = AppUtils.getDeviceIdentity();

			UmsManager client = application.getPushMessageHandler().getClient();
			// The platform is sent as "Android", with the SDK level as a decimal string and the
			// app's versionName.
			client.registerDevice(
					application.getXmppManager().getUserId(),
					clientDeviceIdentity, appId, "Android", Build.VERSION.SDK_INT + "", version,
					token, new RegisterCallback(token, clientDeviceIdentity, application));
		} catch (final Exception e) {
			Logger.logException(TAG, "Failed to complete token refresh", e);
			ClientCommonApplication.getInstance().getConnectionManager().onPushRegistrationFailed();
		}
	}
}
