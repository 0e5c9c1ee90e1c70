/*
 * Entry point for Firebase messages. onMessageReceived copies the payload and first offers it to
 * PushNotificationManager through handlePushData. Chat pushes that manager does not take are
 * parsed into a pendingNotifications queue. The queue is drained by processNextNotification,
 * either at once when the app was already logged in, or from onNavigateBack after a pending
 * restore finishes. A lazily built UmsManager client is also kept here for the push registrar,
 * guarded by a lock on the class object.
 */
package com.belrito.android.common.push;

import android.text.TextUtils;

import com.belrito.android.common.callbacks.NavigationListener;
import com.belrito.android.common.chat.ChatManager;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.settings.AppConfig;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.contacts.XmppManager;
import com.belrito.android.log.Logger;
import com.belrito.android.util.AppUtils;
import com.belrito.rest.Settings;
import com.belrito.ums.UmsManager;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;

import org.belrito.common.application.ClientCommonApplication;

public class PushMessageHandler implements NavigationListener {

	private static final String TAG = Logger.getClassTag(PushMessageHandler.class);

	/**
	 * Every access goes through this list's own monitor, because items are added on the receiving
	 * thread and drained on other threads.
	 */
	private final ArrayList<PushNotification> pendingNotifications = new ArrayList<PushNotification>();
	private ClientCommonApplication app;
	
	public PushMessageHandler(ClientCommonApplication app) {
		this.app = app;
	}
	
	public final void onMessageReceived(RemoteMessage remoteMessage) {
		// A mutable copy, so parsers and queued notifications never touch the RemoteMessage's own
		// map.
		HashMap<String, String> data = new HashMap<String, String>(remoteMessage.getData());
		String type = data.get("type");
		Logger.logDebug(TAG, "[PUSH-NOTIFICATION] type=" + type);
		// Pushes are handled only while a user is signed in or a session exists. Otherwise the
		// push registration is reset.
		if (app.hasStoredCredentials() || SessionUtils.isSessionActive()) {
			app.getConnectionManager().onPushNotificationReceived();
			// Read before handlePushData runs, so the reconnect decision reflects the state at
			// arrival.
			boolean isAppLoggedIn = app.isLoggedIn();
			// A true result means PushNotificationManager queued a call-related push. Only a
			// reconnect may be started here.
			if (app.getPushHandler().handlePushData(data)) {
				reconnectIfNeeded(isAppLoggedIn);
			} else {
				// Types not listed here are not queued, but a reconnect may still start below.
				if (PushNotification.TYPE_NEW_TEXT.equals(type)) {
					NewTextNotification newTextNotification = new NewTextNotification();
					newTextNotification.parseData(data);
					synchronized (pendingNotifications) { pendingNotifications.add(newTextNotification); }
				} else if (PushNotification.TYPE_MUC_INVITE.equals(type)) {
					MucInviteNotification mucInvitePushNotivication = new MucInviteNotification(app.isXmppConnected());
					mucInvitePushNotivication.parseData(data);
					synchronized (pendingNotifications) { pendingNotifications.add(mucInvitePushNotivication); }
				} else if (PushNotification.TYPE_GC_JOIN.equals(type)) {
					GroupChatJoinNotification gcJoinPushNotification = new GroupChatJoinNotification(app.isXmppConnected());
					gcJoinPushNotification.parseData(data);
					synchronized (pendingNotifications) { pendingNotifications.add(gcJoinPushNotification); }
				} else if (PushNotification.TYPE_MSG_READ.equals(type)) {
					MessageReadNotification msgReadNotification = new MessageReadNotification();
					msgReadNotification.parseData(data);
					synchronized (pendingNotifications) { pendingNotifications.add(msgReadNotification); }
				}

				// If a reconnect was started, the queue waits and processing resumes from the
				// navigation callbacks. Otherwise it is drained now.
				if (!reconnectIfNeeded(isAppLoggedIn)) {
					processNextNotification();
				}
			}
		} else {
			PushRegistrar.resetRegistration();
		}
	}
	
	/**
	 * Returns true when draining must wait for a connection. It returns false, and leaves the
	 * queue alone, when already logged in. It also returns false after clearing the queue when
	 * nothing can restore a login.
	 */
	private boolean reconnectIfNeeded(boolean isAppLoggedIn) {
		if (isAppLoggedIn) {
			// Already logged in; notifications can be processed right away.
			return false;
		}
		
		boolean startReconnection = false;
		ConnectionManager connectionManager = app.getConnectionManager();
		
		// A pending restore is awaited by listening for navigation events. onNavigateBack then
		// drains the queue.
		if (connectionManager.isRestorePending()) {
			connectionManager.addListener(this);
			startReconnection = true;
		} else if (app.hasStoredCredentials()) {
			connectionManager.reconnect();
			startReconnection = true;
		} else {
			// No credentials and no restore pending, so queued items could never be acted on and
			// are discarded.
			synchronized (pendingNotifications) { pendingNotifications.clear(); }
		}
		
		return startReconnection;
	}
	
	/**
	 * Process stored notifications. 
	 */
	private void processNextNotification() {
		// The whole drain happens under the list monitor. The recursive calls below re-enter it,
		// since Java monitors are reentrant.
		synchronized (pendingNotifications) {
			if (pendingNotifications.isEmpty()) {
				return;
			}
			
			// Taken first-in, first-out. For example, with [text, read] queued, the text item is
			// handled before the read receipt.
			PushNotification notification = pendingNotifications.get(0);
			pendingNotifications.remove(notification);
			
			// Silent text pushes are dropped with no side effects, and the next item is processed.
			if (notification instanceof NewTextNotification && ((NewTextNotification) notification).isSilent()) {
				processNextNotification();
				return;
			}

			if (PushNotification.TYPE_NEW_TEXT.equals(notification.getType())) {
				// A text push triggers a server sync only when XMPP is down. When connected,
				// nothing more is done here.
				if (!app.isXmppConnected()) {
					// XMPP is not connected, sync messages from the server.
					ChatManager.getInstance().syncMessages();
				}
			} else if (PushNotification.TYPE_MSG_READ.equals(notification.getType())) {
				MessageReadNotification msgReadNotification = (MessageReadNotification) notification;
				// With no message id, everything is marked read, shown notifications are cleared,
				// and the conversation list is refreshed. Otherwise only the given message is
				// marked.
				if (msgReadNotification.isNoMessageId()) {
					ChatManager.getInstance().markAllMessagesAsRead();
					app.getNotificationHelper().clearNotifications();
					ChatManager.getInstance().refreshConversations();
				} else {
					ChatManager.getInstance().markMessageAsRead(msgReadNotification.getMessageId());
				}
			} else if (PushNotification.TYPE_MUC_INVITE.equals(notification.getType())) {
				MucInviteNotification mucInvitePushNotivication = (MucInviteNotification) notification;
				// Uses the connection state saved when the push was parsed, not the current one.
				if (!mucInvitePushNotivication.isXmppConnected()) {
					app.getXmppManager();
					XmppManager.handleMucInvite(
							mucInvitePushNotivication.getJid(),
							mucInvitePushNotivication.getInviterJid(),
							mucInvitePushNotivication.getInviter(), "");
				}
			} else if (PushNotification.TYPE_GC_JOIN
					.equals(notification.getType())) {
				GroupChatJoinNotification gcJoinPushNotification = (GroupChatJoinNotification) notification;
				// The room is joined from the push only if XMPP was disconnected at receipt.
				if (!gcJoinPushNotification.isXmppConnected()) {
					app.getXmppManager().joinGroupChat(gcJoinPushNotification.getChatRoom());
				}
			}

			// Continues with the next head until the list is empty, one nested call per queued
			// item.
			processNextNotification();
		}
	}
	
	
	// Start: implementation of NavigationListener interface.
	
	@Override
	public final void onNavigateBack() {
		// The listener is removed before draining, so later navigation events do not drain again.
		// Processing runs on a new thread.
		app.getConnectionManager().removeListener(this);
		new Thread() {
			@Override
			public void run() {
				processNextNotification();
			}
		}.start();
	}

	@Override
	public final void onNavigateUp() {
		// Navigating up ends the session. Queued notifications are left in the list.
		app.getConnectionManager().removeListener(this);
		SessionUtils.clearSession();
	}


	/**
	 * The remaining navigation events are ignored.
	 */
	@Override public final void onNavigateHome() {}
	@Override public final void onNavigateClose() {}
	@Override public final void onNavigateReset() {}
	@Override public final void onNavigateNext() {}
	@Override public final void onNavigateTo(String errorMsg) {}

	// End: implementation of NavigationListener interface.
	
	
	// REST Client
	
	private volatile UmsManager restClient;
	
	/**
	 * Uses double-checked creation on the volatile field under the class lock. It returns null
	 * when no UMS HTTP domain is configured, and callers such as UmsPushRegistrar then call it
	 * again on the next use.
	 */
	public final UmsManager getClient() throws Exception {
		if (restClient == null) {
			synchronized (PushMessageHandler.class) {
				if (restClient == null) {
					ClientCommonApplication application = ClientCommonApplication.getInstance();
					Settings settings = new Settings();
					AppSettings c = application.getUcConfiguration();
					if (!TextUtils.isEmpty(c.getUmsHttpDomainAddress())) {
						settings.setDomain(c.getUmsHttpDomainAddress());
						settings.setUserName(c.getXmppUserName());
						settings.setPassword(c.getXmppPassword());
						settings.setUserAgent(AppUtils.getUserAgent(application));
						settings.setIgnoreSslErrors(AppConfig.allowAllHttpsCertificates);
						settings.setSslEnabled(c.isUmsHttpHostUseSsl());
						settings.setSslVerificationName(c.getUmsHttpSslPeerVerifyName());
						String srvName = c.getUmsHttpSRVName();
						if(TextUtils.isEmpty(srvName)){
							// Discovery type 0 is used without an SRV name. Type 1 is used with
							// services set from the name; for example, "_ums" becomes
							// "_ums._tcp.".
							settings.setServiceDiscoveryType(0);
						}else {
							settings.setServiceDiscoveryType(1);
							settings.setServices(srvName + "._tcp.");
						}
						settings.setRequestTimeout(30000);
						restClient = new UmsManager(settings);
					}
				}
			}
		}
		return restClient;
	}
	
	/**
	 * Drops the reference without calling release. Whoever obtained the old client stays
	 * responsible for releasing it, as unregisterPushAsync does.
	 */
	public final void resetClient() {
		synchronized (PushMessageHandler.class) {
			restClient = null;
		}
	}

	/**
	 * Releases the current client and then builds a new one from the current settings. A build
	 * failure is only logged, leaving restClient null.
	 */
	public final void recreateClient() {
		synchronized (PushMessageHandler.class) {
			if (restClient != null) {
				restClient.release();
			}
			restClient = null;
		}
		try {
			getClient();
		} catch (Exception e) {
			Logger.logException(TAG, "", e);
		}
	}
}
