/*
 * Posts and cancels the call notifications through one channel, each kind under its own fixed id
 * so that a new post replaces the previous one of that kind. Every post or cancel goes through
 * manager(), which creates the channel first where the platform needs one. The missed-call count
 * builds up across showNotification calls until clearMissedCallsNotification resets it, and both
 * report the count to the application's notification helper.
 */
package com.belrito.android.common.calls.controller;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.notifications.MissedCallNotification;
import com.belrito.android.common.notifications.VoicemailNotification;

import org.belrito.client.app.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Posts and clears the call-related notifications (ongoing call, missed calls, voicemail, ring splash).
 */
public final class AppNotificationManager {

	/**
	 * Used as both the id and the visible name of the channel created in manager().
	 */
	static final String CHANNEL_ID = "Call (Missed, VM, RingSplash)";
	private static final int ID_CALL = 1001;
	private static final int ID_MISSED_CALLS = 1002;
	private static final int ID_VOICEMAIL = 1003;
	private static final int ID_RING_SPLASH = 1004;

	private final Context context;
	private int missedCallCount;

	AppNotificationManager(Context context) {
		this.context = context;
	}

	/**
	 * On API 26 and above a notification needs an existing channel, so the channel is created on
	 * first need; later calls find it and skip creation.
	 */
	private NotificationManager manager() {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID,
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		return nm;
	}

	public void cancelCallNotification() {
		manager().cancel(ID_CALL);
	}

	/**
	 * A missed call (one this device could not take, or did not answer) from displayName.
	 */
	public synchronized void showNotification(String displayName) {
		// Each missed call raises the count, and reposting under the same id replaces the earlier
		// notification: after three missed calls one notification shows 3.
		missedCallCount++;
		manager().notify(ID_MISSED_CALLS, MissedCallNotification.createMissedCallNotification(context,
				displayName, missedCallCount, MainActivity.class));
		ClientCommonApplication.getInstance().getNotificationHelper().notifyMissedCallsChanged(missedCallCount);
	}

	public synchronized void clearMissedCallsNotification() {
		// Reset together with the cancel so the next missed call starts again from 1.
		missedCallCount = 0;
		manager().cancel(ID_MISSED_CALLS);
		ClientCommonApplication.getInstance().getNotificationHelper().notifyMissedCallsChanged(0);
	}

	synchronized int getMissedCallCount() {
		return missedCallCount;
	}

	/** The ring splash: a short alert with the notification sound. */
	void showRingSplash() {
		manager().notify(ID_RING_SPLASH, new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(org.belrito.sdk.core.R.drawable.status_icon)
				.setContentTitle(context.getString(R.string.ui_ring_splash))
				.setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true).build());
	}

	/** Shows the voicemail count, or removes the notification when it is 0. */
	void showVoicemailCount(int count) {
		if (count > 0) {
			manager().notify(ID_VOICEMAIL, VoicemailNotification.createVoicemailNotification(context, count,
					MainActivity.class));
		} else {
			manager().cancel(ID_VOICEMAIL);
		}
	}
}
