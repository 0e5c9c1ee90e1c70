/*
 * Queues call-related pushes (new call, deregistration, call update, voicemail, ring splash) that
 * carry this device's registration id. It then drains them in order against the SIP connection
 * through CallController. If SIP is active but disconnected, it registers itself as a
 * SipConnectionListener, starts a connect, and resumes draining from onSipQuickLoginCompleted. The
 * deadline set on each accepted push limits how long it keeps retrying. Draining starts only once
 * CallController initialization is complete, or when processNotificationsAsync is called.
 */
package com.belrito.android.common.push;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.connection.SipConnectionListener;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.settings.AppPreferences;
import com.belrito.android.log.Logger;
import com.belrito.android.log.ToastUtils;

import org.belrito.client.app.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PushNotificationManager implements SipConnectionListener {

	private static final String TAG = Logger.getClassTag(PushNotificationManager.class);
	
	/**
	 * Shared between the receiving thread and the worker threads. Every change happens under its
	 * monitor.
	 */
	private final ArrayList<PushNotification> notifications = new ArrayList<PushNotification>();
	/**
	 * -1 means no push has been accepted yet, so the deadline check in onSipQuickLoginCompleted
	 * fails unless SIP is connected.
	 */
	private long deadline = -1;

	/**
	 * Handles or stores received push message.
	 * 
	 * @param data Push data.
	 * 
	 * @return true if push data was stored for processing, otherwise false.
	 */
	public final boolean handlePushData(HashMap<String, String> data) {
		Logger.logDebug(TAG, "[TESTING] onNewPushNotification");

		// A push for another registration, or any push while none is stored, is rejected with
		// false. PushMessageHandler then treats it as a chat push.
		String mRegistrationId = AppPreferences.getPushRegistrationId();
		String registrationId = data.get("registrationId");
		if (TextUtils.isEmpty(mRegistrationId) || !mRegistrationId.equals(registrationId)) {
			return false;
		}

		String type = data.get("type");

		boolean pushNotificationHandled = false;
		// Only these five types are accepted. Anything else returns false without touching the
		// queue or the deadline.
		if (PushNotification.TYPE_NEW_CALL.equals(type)) {
			NewCallNotification notification = new NewCallNotification();
			notification.parseData(data);
			synchronized (notifications) { notifications.add(notification); }
			pushNotificationHandled = true;

		} else if (PushNotification.TYPE_DEREGISTER.equals(type)) {
			DeregisterNotification notification = new DeregisterNotification();
			notification.parseData(data);
			synchronized (notifications) { notifications.add(notification); }
			pushNotificationHandled = true;

		} else if (PushNotification.TYPE_CALL_UPDATE.equals(type)) {
			// Call-update pushes become UccNotification objects, whose type is TYPE_UCC. The drain
			// below therefore matches them as UCC.
			UccNotification notification = new UccNotification();
			notification.parseData(data);
			synchronized (notifications) { notifications.add(notification); }
			pushNotificationHandled = true;

		} else if (PushNotification.TYPE_VOICEMAIL.equals(type)) {
			VoiceMailNotification notification = new VoiceMailNotification();
			notification.parseData(data);
			synchronized (notifications) { notifications.add(notification); }
			pushNotificationHandled = true;

		} else if (PushNotification.TYPE_RING_SPLASH.equals(type)) {
			RingSplashNotification notification = new RingSplashNotification();
			notification.parseData(data);
			synchronized (notifications) { notifications.add(notification); }
			pushNotificationHandled = true;
		}

		if (pushNotificationHandled) {
			// Each accepted push restarts the two-minute window from now, so a later push extends
			// the deadline for all queued items.
			deadline = System.currentTimeMillis() + 120000; // Two minutes from now
			// Before CallController finishes initializing, items only wait in the queue until
			// processNotificationsAsync runs.
			if (CallController.getInstance().isInitCompleted()) {
				processNextNotification();
			}
		}

		return pushNotificationHandled;
	}
	
	/**
	 * Process stored notifications in background thread.
	 */
	public final void processNotificationsAsync() {
		new Thread() {
			@Override
			public void run() {
				processNextNotification();
			}
		}.start();
	}
	
	/**
	 * Process stored notifications. 
	 */
	private void processNextNotification() {
		Logger.logDebug(TAG, "[TESTING] processNextNotification size: " + notifications.size());

		// Runs on every pass, including each recursive one, before the queue is examined.
		CallController.getInstance().getSipConnectionManager().checkConnection();

		synchronized (notifications) {
			if (notifications.isEmpty()) {
				return;
			}
			// The head is only peeked at here. Branches that cannot handle it yet leave it in
			// place, so it is retried on the next pass.
			PushNotification notification = notifications.get(0);
			CallController controller = CallController.getInstance();
			SipConnectionManager sipCon = controller.getSipConnectionManager();
			Context ctx = controller.getContext();

			Logger.logDebug(TAG, "[TESTING] processNextNotification type: " + notification.getType());

			// The reason strings below are the only ones acted on. A deregistration with any other
			// reason is removed, and draining stops without recursing.
			if (PushNotification.TYPE_DEREGISTER.equalsIgnoreCase(notification.getType())) {
				notifications.remove(notification);
				DeregisterNotification deregNotification = (DeregisterNotification) notification;
				String reason = deregNotification.getReason();
				if ("DeviceTokenLimitExceeded".equals(reason)) {
					ToastUtils.showShortToast(ctx, ctx.getString(R.string.push_notification_deregister));
					// Drops every other queued push as well.
					notifications.clear();
					// With no UC configuration, restore info and the stored push token and
					// registration id are cleared locally. Otherwise a forced logout is started.
					if (!controller.hasUCConfiguration()) {
						controller.clearRestoreInfo();
						AppPreferences.setPushToken(null);
						AppPreferences.setPushRegistrationId(null);
					}
					else {
						controller.onPNForceLogout();
					}
				} else if ("RegistrationFailed".equals(reason)) {
					// The stored token and id are always cleared. A new token is then requested
					// only when a UC configuration exists.
					AppPreferences.setPushToken(null);
					AppPreferences.setPushRegistrationId(null);
					if (!controller.hasUCConfiguration()) {
						controller.clearRestoreInfo();
					} else {
						controller.refreshPushToken();
					}
				}
			} else if (PushNotification.TYPE_VOICEMAIL.equals(notification.getType())) {
				// Voicemail and ring-splash pushes do not need SIP. Each is handled, and draining
				// continues.
				notifications.remove(notification);
				VoiceMailNotification voicemailNotification = (VoiceMailNotification) notification;
				controller.notifyVoiceMailMessageCountChanged(voicemailNotification.getNewCount());
				processNextNotification();

			} else if (PushNotification.TYPE_RING_SPLASH.equals(notification.getType())) {
				notifications.remove(notification);
				controller.notifyRingSplash();
				processNextNotification();

			} else if (controller.isSipActive()) {
				// When SIP is connected, the head is removed and passed to the call manager. UCC
				// items are passed too, but only new-call items also trigger
				// onNewCallPushNotification.
				if (sipCon.isConnected()) {
					Logger.logVerbose(TAG, "[reconnectSip] handle notification");
					notifications.remove(notification);
					if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
						controller.getSipCallManager().handleCallPush(((NewCallNotification) notification).getData());
						controller.onNewCallPushNotification();
					} else if (PushNotification.TYPE_UCC.equals(notification.getType())) {
						UccNotification uccNotification = (UccNotification) notification;
						controller.getSipCallManager().handleCallPush(uccNotification.getData());
					}

					processNextNotification();
				} else if (controller.hasUCConfiguration()) {
					Logger.logVerbose(TAG, "[reconnectSip] initSIPFromPush ");
					sipCon.addListener(this);
					sipCon.connect();
				} else {
					Logger.logError(TAG, "[reconnectSip] initSIPFromPush - there is no cached config");
					// SIP is active, but there is no configuration to connect with, so nothing in
					// the queue can be delivered.
					notifications.clear();
				}

			} else {
				Logger.logError(TAG, "[reconnectSip] initSIPFromPush - SIP is not enabled.");
				// With SIP off, a new-call push is shown as a plain notification with the sender's
				// name, when there is one. All items are then discarded.
				if (PushNotification.TYPE_NEW_CALL.equalsIgnoreCase(notification.getType())) {
					String displayName = ((NewCallNotification) notification).getSender();
					if (!TextUtils.isEmpty(displayName)) {
						controller.getAppNotificationManager().showNotification(displayName);
					}
				}
				notifications.clear();
			}
		}
	}

	
	// Start: implementation of SipConnectionListener interface.
	
	@Override
	public void onSipLoginCompleted() {
		Logger.logVerbose(TAG, "[reconnectSip] onSipLoginCompleted");
		// A full login is treated the same as a quick login.
		onSipQuickLoginCompleted();
	}

	@Override
	public void onSipQuickLoginCompleted() {
		Logger.logVerbose(TAG, "[reconnectSip] onSipQuickLoginCompleted");
		SipConnectionManager connectionManager = CallController.getInstance().getSipConnectionManager();
		connectionManager.removeListener(this);
		// Draining resumes on a new thread if SIP is now connected or the deadline has not passed.
		// For example, if the last push arrived at time t, the deadline is t+120000. A login
		// completing at t+150000 without a connection therefore clears the queue.
		if (connectionManager.isConnected()	|| (System.currentTimeMillis() < deadline)) {
			new Thread() {
				@Override
				public void run() {
					processNextNotification();
				}
			}.start();
		} else {
			Logger.logError(TAG, "[reconnectSip] initSIPFromPush - failed after two minutes - can't connect to server, do nothing");
			synchronized (notifications) { notifications.clear(); }
		}
	}

	@Override
	public void onSipLogoutCompleted() {
		Logger.logVerbose(TAG, "[reconnectSip] onSipLogoutCompleted");
		// Stops listening and clears the restore info. The queue is left as it is.
		CallController.getInstance().getSipConnectionManager().removeListener(this);
		CallController.getInstance().clearRestoreInfo();
	}
	
	@Override
	public void onCallFunctionalityAvailable() {
		Logger.logVerbose(TAG, "[reconnectSip] onCallFunctionalityAvailable");
	}
	
	@Override
	public void onCallFunctionalityUnavailable() {
		Logger.logVerbose(TAG, "[reconnectSip] onCallFunctionalityUnavailable");
	}
	
	// End: implementation of SipConnectionListener interface.
}
