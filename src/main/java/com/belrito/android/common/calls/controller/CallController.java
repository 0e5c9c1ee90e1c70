package com.belrito.android.common.calls.controller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import com.belrito.android.common.activity.CallItem;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallEngine;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.connection.SipConnectionManager;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.invite.SecurityClassificationManager;
import com.belrito.android.common.login.LoginActivity;
import com.belrito.android.common.push.PushRegistrar;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.log.Logger;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.core.CallLogs;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xsicore.XsiManager;
import com.google.firebase.iid.FirebaseInstanceId;

import org.belrito.common.application.ClientCommonApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Call-control facade the UI reads: keeps the list of calls of this device and their state
 * (current call, hold, mute), the number-chooser request, push-registration state and the
 * voicemail count, and hands out the call sub-managers. Calls go through CallEngine, whose
 * reports (registration, incoming calls, state changes, ends) update the list.
 */
public final class CallController {

	private static final String TAG = Logger.getClassTag(CallController.class);

	private static CallController instance;

	private final ArrayList<Call> calls = new ArrayList<Call>();
	private final CopyOnWriteArrayList<ActiveCallsUpdateListener> listeners =
			new CopyOnWriteArrayList<ActiveCallsUpdateListener>();
	private CallLogs callLogs = new CallLogs();
	private final CallEngine engine = new CallEngine();
	private final XsiCallManager xsiCallManager = new XsiCallManager();
	private final SipConnectionManager sipConnectionManager = new SipConnectionManager(engine);
	private SecurityClassificationManager securityClassificationManager;
	private AppNotificationManager appNotificationManager;
	private XsiManager xsiManager;
	private ICallRequestMode chooserMode = new ChooserMode();
	/** A talk-first transfer (2) or conference (3) waiting on the call to the chosen number. */
	private int pendingType;
	private int pendingHeld = -1;
	private int pendingTarget = -1;
	private Call currentCall;
	private boolean pnRegistered;
	private int voicemailCount;

	public static synchronized CallController getInstance() {
		if (instance == null) {
			instance = new CallController();
		}
		return instance;
	}

	private CallController() {
		engine.setListener(new EngineListener());
	}

	/** Takes the engine's reports into the call list. */
	private final class EngineListener implements CallEngine.Listener {
		@Override
		public void onRegistrationChanged(boolean registered) {
			sipConnectionManager.onRegistrationChanged(registered);
		}

		/** Rings alone, or waits behind a call in progress; the main screen shows it. */
		@Override
		public void onIncomingCall(int id, String name, String number, boolean video) {
			synchronized (CallController.this) {
				calls.add(new Call(id, name, number, false, video,
						calls.isEmpty() ? Call.STATE_INCOMING : Call.STATE_WAITING));
			}
			notifyCallsChanged();
			getCallIntentHelper().sendCallIntent(id);
		}

		@Override
		public void onCallStateChanged(int id, int state, boolean held, boolean muted) {
			int join = -1;
			synchronized (CallController.this) {
				Call call = getCall(id);
				if (call == null) {
					return;
				}
				call.setState(state == CallEngine.STATE_ACTIVE ? Call.STATE_ACTIVE : call.getState());
				call.setOnHold(held);
				call.setMuted(muted);
				if (state == CallEngine.STATE_ACTIVE && pendingType == 3 && id == pendingTarget) {
					join = pendingHeld;
					clearPending();
				}
			}
			if (join != -1) {
				engine.conference(join, id);
			}
			notifyCallsChanged();
		}

		@Override
		public void onCallEnded(int id) {
			removeCall(id);
		}
	}

	// Context and configuration

	/** The application context. */
	public Context getContext() {
		return ClientCommonApplication.getInstance();
	}

	public CharSequence getApplicationName() {
		Context context = getContext();
		return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}

	/** The resources the call screens take their colours from. */
	public Resources getColorProvider() {
		return getContext().getResources();
	}

	/** The configuration provisioned at login. */
	public AppSettings getUCConfiguration() {
		return ClientCommonApplication.getInstance().getAppSettings();
	}

	/** True when a session (and with it a configuration) is stored. */
	public boolean hasUCConfiguration() {
		return SessionUtils.hasSavedSession();
	}

	public boolean isInitCompleted() {
		return ClientCommonApplication.getInstance().isLoggedIn();
	}

	public boolean isTablet() {
		return ClientCommonApplication.getInstance().isTablet();
	}

	/** Whether the tablet layouts of the call screens are used. */
	public boolean isTabletSpecific() {
		return isTablet();
	}

	public String getCurrentUsername() {
		XsiClient client = getXsiRequestManager();
		return client == null ? "" : client.getUserId();
	}

	/** The user's name order ("first" or "last"); the configured order until the user chose one. */
	public String getNameDisplayOrder() {
		return PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("name_display_order", getUCConfiguration().getDisplayOrder());
	}

	/** The user's short-name choice; the configured one until the user chose one. */
	public String getShortNameOrder() {
		return PreferenceManager.getDefaultSharedPreferences(getContext())
				.getString("short_name_order", getUCConfiguration().getShortNames());
	}

	/** Audio calls need the SIP account the configuration provisions. */
	public boolean isAudioEnabled() {
		AppSettings settings = getUCConfiguration();
		return settings != null && settings.hasSipCredentials();
	}

	public boolean isSipActive() {
		return isAudioEnabled();
	}

	public boolean isVideoEnabled() {
		return isAudioEnabled() && CallSettings.getInstance().isVideoEnabled();
	}

	public boolean isCallParkEnabled() {
		return getUCConfiguration().isCallParkEnabled();
	}

	public boolean isCallPullEnabled() {
		return getUCConfiguration().isCallPullEnabled();
	}

	public boolean ignoreRemoteOffice() {
		return !getUCConfiguration().isRemoteOfficeShown();
	}

	// Sub-managers

	public XsiCallManager getXsiCallManager() {
		return xsiCallManager;
	}

	public SipConnectionManager getSipConnectionManager() {
		return sipConnectionManager;
	}

	/** The call engine; it receives the call pushes. */
	public CallEngine getSipCallManager() {
		return engine;
	}

	public synchronized SecurityClassificationManager getSecurityClassificationManager() {
		if (securityClassificationManager == null) {
			securityClassificationManager = new SecurityClassificationManager();
		}
		return securityClassificationManager;
	}

	public synchronized AppNotificationManager getAppNotificationManager() {
		if (appNotificationManager == null) {
			appNotificationManager = new AppNotificationManager(getContext());
		}
		return appNotificationManager;
	}

	/** Sends through the application of the moment. */
	public CallIntentHelper getCallIntentHelper() {
		return new CallIntentHelper(getContext());
	}

	/** The XSI client of the session, or null before login. */
	public XsiClient getXsiRequestManager() {
		return ClientCommonApplication.getInstance().getXsiClient();
	}

	/** The call settings last read from the server, or null. */
	public CallSettingsData getCachedCallSettingsData() {
		return CallSettings.getInstance().getCachedCallSettingsData();
	}

	// Push registration

	/** The XSI push-registration client of the stored session; made on first use. */
	public synchronized XsiManager getXsiManager() throws Exception {
		if (xsiManager == null) {
			xsiManager = new XsiManager(SessionUtils.getXsiActionsUrl(), SessionUtils.getUserName(),
					SessionUtils.getPassword());
		}
		return xsiManager;
	}

	public synchronized void clearXsiManager() {
		xsiManager = null;
	}

	/** This device's cloud-messaging token, which the calls push registration sends. */
	public String getCallPushToken() {
		return FirebaseInstanceId.getInstance().getToken();
	}

	public synchronized boolean arePNConnected() {
		return pnRegistered;
	}

	public synchronized void onPNRegisterSuccesfull() {
		pnRegistered = true;
	}

	public synchronized void onPNRegisterFailed() {
		pnRegistered = false;
	}

	/** The server dropped this device's registration (too many devices): the user is signed out. */
	public void onPNForceLogout() {
		synchronized (this) {
			pnRegistered = false;
			xsiManager = null;
		}
		Intent logout = IntentFactory.createClearTopIntent(getContext(), LoginActivity.class);
		logout.setAction(LoginActivity.ACTION_LOGOUT);
		getContext().startActivity(logout);
	}

	/** Forgets the push registration a push-started session would be restored from. */
	public synchronized void clearRestoreInfo() {
		pnRegistered = false;
	}

	/** Deletes the registration at the server and registers again. */
	public void refreshPushToken() {
		PushRegistrar.deregister();
	}

	public void onNewCallPushNotification() {
		Logger.logDebug(TAG, "new call push handled");
	}

	/** A call went to another location of the user: a short alert here. */
	public void notifyRingSplash() {
		getAppNotificationManager().showRingSplash();
	}

	// Voicemail

	public synchronized void notifyVoiceMailMessageCountChanged(int count) {
		voicemailCount = count;
		getAppNotificationManager().showVoicemailCount(count);
		ClientCommonApplication.getInstance().getNotificationHelper().notifyVoicemailCountChanged(count);
	}

	public synchronized int getVoicemailCount() {
		return voicemailCount;
	}

	public int getMissedCallCount() {
		return getAppNotificationManager().getMissedCallCount();
	}

	/** Reads the count of new voice messages from the server when the user has voice mail, else shows the current count again. */
	public void checkVoiceMail() {
		final XsiClient client = getXsiRequestManager();
		CallSettingsData settings = getCachedCallSettingsData();
		if (client == null || settings == null || !settings.hasVoiceMail()) {
			getAppNotificationManager().showVoicemailCount(getVoicemailCount());
			return;
		}
		new Thread("voicemail") {
			@Override
			public void run() {
				try {
					notifyVoiceMailMessageCountChanged(client.getNewVoiceMessageCount());
				} catch (XsiException e) {
					Logger.logException(TAG, "voice message count", e);
				}
			}
		}.start();
	}

	// Calls

	public synchronized Call getCall(int id) {
		for (Call call : calls) {
			if (call.getId() == id) {
				return call;
			}
		}
		return null;
	}

	public synchronized Call getCurrentCall() {
		return currentCall;
	}

	public synchronized boolean isCurrentCall(int id) {
		return currentCall != null && currentCall.getId() == id;
	}

	public synchronized ArrayList<Call> getAllCalls() {
		return new ArrayList<Call>(calls);
	}

	public synchronized ArrayList<CallItem> getCurrentCalls() {
		ArrayList<CallItem> items = new ArrayList<CallItem>();
		for (Call call : calls) {
			String name = call.getDisplayName();
			items.add(new CallItem(call.getId(), name == null || name.length() == 0 ? call.getDisplayNumber() : name));
		}
		return items;
	}

	public synchronized boolean isCurrentlyCalling() {
		return !calls.isEmpty();
	}

	public synchronized boolean hasBackgroundCalls() {
		return calls.size() > 1;
	}

	public boolean hasBackgroundXsiCalls() {
		return xsiCallManager.hasBackgroundCall();
	}

	/** A call of the phone's own dialer is ringing or off hook. */
	public boolean isNativeCallInProgress() {
		TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			return false;
		}
	}

	/** No call is bound to a chat in this client. */
	public Call getCallForChat(ChatBean chat) {
		return null;
	}

	/** Calls carry no room name in this client. */
	public String getRoomCallName(Call call) {
		return "";
	}

	/** Places a call through the engine and makes it the current call; others go on hold. */
	public Call placeCall(String number, boolean video) {
		for (Call other : getAllCalls()) {
			engine.hold(other.getId(), true);
		}
		int id = engine.dial(number, video);
		if (id == -1) {
			return null;
		}
		Call call = new Call(id, number, number, true, video, Call.STATE_DIALING);
		synchronized (this) {
			calls.add(call);
			currentCall = call;
		}
		notifyCallsChanged();
		getCallIntentHelper().sendCallUpdateIntent(call.getId());
		return call;
	}

	public void endCall(int id) {
		engine.hangup(id);
	}

	/** The call ended (here or at the other side); a ringing one tells the listeners it stopped. */
	private void removeCall(int id) {
		Call call;
		synchronized (this) {
			call = getCall(id);
			if (call == null) {
				return;
			}
			calls.remove(call);
			if (id == pendingHeld || id == pendingTarget) {
				clearPending();
			}
			if (id == chooserMode.getCallId()) {
				chooserMode = new ChooserMode();
			}
			if (call == currentCall) {
				currentCall = calls.isEmpty() ? null : calls.get(calls.size() - 1);
			}
			if (calls.isEmpty()) {
				getAppNotificationManager().cancelCallNotification();
			}
		}
		// An incoming call that ends unanswered is a missed call.
		if (!call.isOutgoing() && !call.isAccepted()) {
			String name = call.getDisplayName();
			getAppNotificationManager().showNotification(name == null || name.length() == 0 ? call.getDisplayNumber() : name);
		}
		for (ActiveCallsUpdateListener listener : listeners) {
			if (call.getState() == Call.STATE_WAITING) {
				listener.onWaitingCallTerminated();
			} else if (call.getState() == Call.STATE_INCOMING) {
				listener.onIncomingCallTerminated();
			}
		}
		notifyCallsChanged();
	}

	/** The call logs last read from the server, newest first. */
	public synchronized ArrayList<CallLogEntry> getCallLogs() {
		ArrayList<CallLogEntry> entries = new ArrayList<CallLogEntry>(callLogs.getAllCalls());
		Collections.sort(entries);
		return entries;
	}

	/** Reads the call logs from the server, the enhanced ones with their licence; false when that failed. */
	public boolean fetchCallLogs() {
		XsiClient client = getXsiRequestManager();
		try {
			CallLogs logs = client.getCallLogs(LicenseManager.getInstance().hasEnhancedCallLogs());
			synchronized (this) {
				callLogs = logs;
			}
			return true;
		} catch (Exception e) {
			Logger.logException(TAG, "call logs", e);
			return false;
		}
	}

	/** Removes the entry here and, on a thread, from the server's call logs. */
	public void removeCallLog(final CallLogEntry entry) {
		synchronized (this) {
			callLogs.getAllCalls().remove(entry);
		}
		final XsiClient client = getXsiRequestManager();
		new Thread("calllog") {
			@Override
			public void run() {
				try {
					client.deleteCallLog(entry);
				} catch (XsiException e) {
					Logger.logException(TAG, "call log removal", e);
				}
			}
		}.start();
	}

	public void swapCalls(Call call) {
		Call current;
		synchronized (this) {
			if (!calls.contains(call)) {
				return;
			}
			current = currentCall;
			currentCall = call;
		}
		if (current != null && current != call) {
			engine.hold(current.getId(), true);
		}
		engine.hold(call.getId(), false);
		notifyCallsChanged();
	}

	public void toggleHold() {
		Call call = getCurrentCall();
		if (call != null) {
			engine.hold(call.getId(), !call.isOnHold());
		}
	}

	public void executeMute() {
		Call call = getCurrentCall();
		if (call != null) {
			engine.mute(call.getId(), !call.isMuted());
		}
	}

	/** Switches the camera of the current video call. */
	public void swapCamera() {
		Call call = getCurrentCall();
		if (call != null) {
			engine.swapCamera(call.getId());
		}
	}

	/** Answers the waiting call with this id; the current call goes on hold. */
	public void acceptWaitingCall(boolean video, int id) {
		Call call = getCall(id);
		Call current = getCurrentCall();
		if (call == null) {
			return;
		}
		if (current != null && current != call) {
			engine.hold(current.getId(), true);
		}
		synchronized (this) {
			currentCall = call;
		}
		engine.answer(id, video);
	}

	/** Rejects the ringing (incoming or waiting) calls. */
	public void declineIncomingCall() {
		for (Call call : getAllCalls()) {
			if (call.getState() == Call.STATE_WAITING || call.getState() == Call.STATE_INCOMING) {
				engine.hangup(call.getId());
			}
		}
	}

	public void sendDTMF(char digit) {
		Call call = getCurrentCall();
		if (call != null) {
			engine.sendDtmf(call.getId(), digit);
		}
	}

	/** False: there is no video engine that could add video to a call. */
	public boolean isAddingVideo() {
		return false;
	}

	// Audio route

	public boolean getSpeakerOn() {
		return audio().isSpeakerphoneOn();
	}

	public void toggleSpeaker() {
		audio().setSpeakerphoneOn(!getSpeakerOn());
		notifyCallsChanged();
	}

	public boolean isAudioThroughBluetooth() {
		return audio().isBluetoothScoOn();
	}

	public boolean isBluetoothDeviceAvailable() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			return adapter != null
					&& adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
		} catch (SecurityException e) {
			return false;
		}
	}

	private AudioManager audio() {
		return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	// Avatars

	public void displayImage(String name, String number, ImageView view) {
		ClientCommonApplication.getInstance().getImageLoader().loadAvatar(number, view, StringUtils.getInitials(name));
	}

	public void displayProfileImage(String name, String number, ImageView view) {
		ClientCommonApplication.getInstance().getImageLoader().loadProfileAvatar(number, view, StringUtils.getInitials(name));
	}

	// Number chooser

	public synchronized ICallRequestMode getChooserMode() {
		return chooserMode;
	}

	/** Opens the number chooser to pick the transfer target of the server-side call. */
	public void requestXsiTransfer() {
		requestNumber(new ChooserMode(2, 1, -1));
	}

	/** Opens the number chooser to pick a participant for a server-side conference. */
	public void requestXsiConference() {
		requestNumber(new ChooserMode(3, 1, -1));
	}

	/** Opens the number chooser for a new call (1), transfer (2) or conference (3) of the current call. */
	public void requestNumberFor(int requestType) {
		Call call = getCurrentCall();
		if (call != null) {
			requestNumber(new ChooserMode(requestType, 2, call.getId()));
		}
	}

	private void requestNumber(ICallRequestMode mode) {
		synchronized (this) {
			chooserMode = mode;
		}
		getCallIntentHelper().sendRequestNumberIntent();
	}

	public synchronized ICallRequestMode takeChooserMode() {
		ICallRequestMode mode = chooserMode;
		chooserMode = new ChooserMode();
		return mode;
	}

	/**
	 * A number was chosen for the open request: a transfer is talk-first when only that kind is
	 * available, else direct; a conference adds the number; otherwise it is a new call.
	 */
	public void onNumberChosen(Activity activity, String number, String contact) {
		int type = getChooserMode().getRequestType();
		AppSettings settings = getUCConfiguration();
		if (type == 2 && settings.isTalkFirstTransferAvailable() && !settings.isBlindTransferAvailable()) {
			onNumberChosenTransferTalkFirst(activity, number);
		} else if (type == 2) {
			onNumberChosenTransferDirect(activity, number);
		} else if (type == 3) {
			onNumberChosenConference(activity, number);
		} else {
			onNumberChosenNewVoiceCall(activity, number);
		}
	}

	public void onNumberChosenNewVoiceCall(Activity activity, String number) {
		takeChooserMode();
		if (getUCConfiguration() != null && getUCConfiguration().isEmergencyNumber(number)) {
			new CallHelper(activity).makeVoiceCall(number);
		} else {
			placeCall(number, false);
		}
	}

	public void onNumberChosenNewVideoCall(Activity activity, String number) {
		takeChooserMode();
		if (getUCConfiguration() != null && getUCConfiguration().isEmergencyNumber(number)) {
			new CallHelper(activity).makeVoiceCall(number);
		} else {
			placeCall(number, true);
		}
	}

	/** Adds the number to the call: it is dialed while the current call waits on hold, and joined when answered. */
	public void onNumberChosenConference(Activity activity, String number) {
		takeChooserMode();
		callWhileHeld(3, number);
	}

	/** Talk-first transfer: the target is dialed while the current call waits on hold; completeTransfer hands it on. */
	public void onNumberChosenTransferTalkFirst(Activity activity, String number) {
		takeChooserMode();
		callWhileHeld(2, number);
	}

	private void callWhileHeld(int type, String number) {
		// With no call on this device the request came from the XSI call page: the server dials.
		if (getCurrentCall() == null && xsiCallManager.hasCall()) {
			xsiCallManager.dial(number);
			return;
		}
		Call held = getCurrentCall();
		Call target = placeCall(number, false);
		if (held != null && target != null) {
			synchronized (this) {
				pendingType = type;
				pendingHeld = held.getId();
				pendingTarget = target.getId();
			}
			notifyCallsChanged();
		}
	}

	private synchronized void clearPending() {
		pendingType = 0;
		pendingHeld = -1;
		pendingTarget = -1;
	}

	/** A talk-first transfer waits for completeTransfer. */
	public synchronized boolean isTransferPending() {
		return pendingType == 2;
	}

	/** Completes the talk-first transfer: the held call goes to the target, and both leave this device. */
	public void completeTransfer() {
		Call target;
		int held;
		synchronized (this) {
			target = pendingType == 2 ? getCall(pendingTarget) : null;
			held = pendingHeld;
			clearPending();
		}
		if (target != null) {
			engine.transfer(held, target.getDisplayNumber());
			engine.hangup(target.getId());
		}
	}

	/** Blind transfer: the current call is handed to the number and leaves this device. */
	public void onNumberChosenTransferDirect(Activity activity, String number) {
		takeChooserMode();
		transferCurrentCall(number);
	}

	private void transferCurrentCall(String number) {
		Call call = getCurrentCall();
		if (call != null) {
			engine.transfer(call.getId(), number);
		} else {
			xsiCallManager.transferTo(number);
		}
	}

	// Listeners

	public void addActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener listener) {
		listeners.remove(listener);
	}

	private void notifyCallsChanged() {
		Call current = getCurrentCall();
		for (ActiveCallsUpdateListener listener : listeners) {
			if (current != null) {
				listener.onCallInfoUpdated(current);
			}
			listener.updateCurrentCalls();
		}
	}
}
