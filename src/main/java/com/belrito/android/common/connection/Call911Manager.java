package com.belrito.android.common.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.common.settings.AppSettings;

/**
 * Emergency (911) calling: the warning dialog, the emergency-location update page and the last
 * emergency number waiting for the user's Wi-Fi confirmation.
 */
public final class Call911Manager {

	private static String lastEmergencyNumber;
	private static boolean warningShown;

	private Call911Manager() {
	}

	public static synchronized String getLastEmergencyNumber() {
		return lastEmergencyNumber;
	}

	public static synchronized void setLastEmergencyNumber(String number) {
		lastEmergencyNumber = number;
	}

	/**
	 * Shows the emergency-calling warning once per session when the configuration asks for it
	 * ("always", or "one-time" until the user accepted it once).
	 */
	public static void checkEmergencyCalling(Activity activity) {
		AppSettings settings = CallController.getInstance().getUCConfiguration();
		synchronized (Call911Manager.class) {
			if (warningShown || settings == null
					|| !settings.shouldShowEmergencyDialog(!AppPreferences.isOneTimeEmergencyLocationDialog())) {
				return;
			}
			warningShown = true;
		}
		AppPreferences.disableOneTimeEmergencyLocationDialog();
		showDialog(activity, "EMERGENCY_DIALOG");
	}

	/** The session ended: the next user's session shows the warning as its configuration asks. */
	public static synchronized void onSessionEnded() {
		warningShown = false;
	}

	/** Asks the user to confirm an emergency call over Wi-Fi; DialogActivity dials on OK. */
	public static void showWifiWarning(Context context, String number) {
		setLastEmergencyNumber(number);
		showDialog(context, "WIFI_DIALOG");
	}

	private static void showDialog(Context context, String type) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
		intent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", type);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static boolean shouldShowEmergencyLocationUpdateAtWill() {
		AppSettings settings = CallController.getInstance().getUCConfiguration();
		return settings != null && settings.isUpdateEmergencyLocationEnabled()
				&& !TextUtils.isEmpty(settings.getUpdateEmergencyLocationURL());
	}

	/**
	 * Opens the configured emergency-location page, with the stored location (address and id)
	 * when there is one.
	 */
	public static void updateEmeregencyLocationOnDemand(Activity activity, String address, String locationId) {
		String url = CallController.getInstance().getUCConfiguration().getUpdateEmergencyLocationURL();
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Uri.Builder uri = Uri.parse(url).buildUpon();
		if (!TextUtils.isEmpty(locationId)) {
			uri.appendQueryParameter("locationId", locationId);
		}
		if (!TextUtils.isEmpty(address)) {
			uri.appendQueryParameter("address", address);
		}
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
	}
}
