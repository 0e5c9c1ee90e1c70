/*
 * Drives the call screens of the activity it is given, which must implement CallActivityCallbacks
 * because every screen change goes through a cast to that type. Call events arrive from three
 * places: CallController through the ActiveCallsUpdateListener methods, intents through
 * handleNewIntent, and the XSI call manager through a trigger listener. Most of these become
 * messages on uiHandler, and processMessage turns them into showCall, showXsiCall or dismissal of
 * the waiting-call dialog. startListening and stopListening resume and pause that handler and
 * attach and detach the XSI listener. The single incomingCallDialog field is shared by intent
 * handling, configuration changes, Bluetooth answer and decline, and waiting-call termination.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.TriggerXsiCallControlUiListener;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.common.permissions.Permissions;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.log.Logger;
import com.belrito.android.util.DeferredHandler;
import com.belrito.android.util.IntentFactory;
import com.belrito.android.util.StringUtils;

import org.belrito.common.ui.R;

public class CallSurfaceManager implements ActiveCallsUpdateListener {

	private static final String LOG_TAG = Logger.getUiTag(CallSurfaceManager.class);

	/**
	 * Posts message 23 instead of calling the activity directly, so the hasCall check and
	 * showXsiCall run later in processMessage.
	 */
	private TriggerXsiCallControlUiListener triggerUiListener = new TriggerXsiCallControlUiListener() {
		@Override
		public void onExistingXsiCalls() {
			Message msg = uiHandler.obtainMessage(23);
			uiHandler.sendMessage(msg);
		}
	};

	/**
	 * Every message is reported as queueable; startListening resumes this handler and
	 * stopListening pauses it.
	 */
	private DeferredHandler uiHandler = new DeferredHandler() {
		@Override
		protected boolean shouldQueue(Message message) {
			return true;
		}

		@Override
		protected void processMessage(Message message) {
			// Message 17 comes from handleOngoingCall with the call id in arg1. If the call no
			// longer exists when the message is handled, it is ignored.
			if (message.what == 17) {
				Logger.logDebug(LOG_TAG, "[surfaces] handleOngoingCallHandler " + message.arg1);
				final Call call = CallController.getInstance().getCall(message.arg1);
				if (call != null) {
					setInCallFlags();
					((CallActivityCallbacks) activity).showCall(call, false);
				}
			} else if (message.what == 21) {
				// Message 21 comes from onWaitingCallTerminated. The dialog is dismissed and
				// cleared whether or not it is still showing; the isShowing check only adds a log
				// line.
				Logger.logDebug(LOG_TAG, "[surfaces] onWaitingCallTerminated");
				if (incomingCallDialog != null) {
					Logger.logDebug(LOG_TAG, "[surfaces] has waiting dialog");
					if (incomingCallDialog.isShowing()) {
						Logger.logDebug(LOG_TAG, "[surfaces] is showing dialog");
					}
					incomingCallDialog.dismiss();
					incomingCallDialog = null;
				}
			} else if (message.what == 23) {
				// Message 23 comes from the trigger listener, and the XSI screen is shown only if
				// the manager still has a call when the message is handled.
				final XsiCallManager callManager = CallController.getInstance().getXsiCallManager();
				if (callManager.hasCall()) {
					((CallActivityCallbacks) activity).showXsiCall();
				}
			}
		}
	};

	/**
	 * The waiting-call dialog currently open, or null. It is set in handleNewIntent and read by
	 * the rotation, Bluetooth and termination handlers.
	 */
	private Dialog incomingCallDialog;
	Activity activity;

	public CallSurfaceManager(final Activity activity) {
		super();
		this.activity = activity;
		// Registration happens at construction, so CallController can call back into this instance
		// before startListening; the callbacks that matter post to uiHandler.
		CallController.getInstance().addActiveCallsUpdateListener(this);
	}

	/**
	 * Resumes message handling and, when an XSI manager exists, hooks the trigger listener and
	 * starts XSI call logic. It then syncs the in-call flags and the call list through
	 * updateCurrentCalls.
	 */
	public void startListening() {
		uiHandler.resume();
		final XsiCallManager callManager = CallController.getInstance().getXsiCallManager();
		if (callManager != null) {
			// set xsi call listener
			callManager.setTriggerUIListener(triggerUiListener);
			callManager.initXsiCallLogic();
		}
		updateCurrentCalls();
	}

	public void stopListening() {
		uiHandler.pause();
		final XsiCallManager callManager = CallController.getInstance().getXsiCallManager();
		if (callManager != null) {
			callManager.removeTriggerUIListener();
		}
	}

	/** Dismisses the waiting call's dialog, which belongs to this activity, when it goes. */
	public void dismissIncomingCallDialog() {
		if (incomingCallDialog != null) {
			incomingCallDialog.dismiss();
			incomingCallDialog = null;
		}
	}

	/**
	 * Routes each call-related intent action to the matching screen. Intents without an action are
	 * ignored, and unrecognised actions have no effect.
	 */
	public void handleNewIntent(final Intent nintent) {
		final String action = nintent.getAction();
		if (!TextUtils.isEmpty(action)) {
			Logger.logVerbose(LOG_TAG, "MainActivity onNewIntent this=" + toString() + ";action=" + action);
			if ("action_voice_call".equals(action)) {
				// -1 is the default when the extra is missing. In that case, or when no call has
				// this id, the call notification is cancelled instead of showing anything.
				final int id = nintent.getIntExtra("EXTRA_CALL_ID", -1);
				if (id != -1) {
					activity.setIntent(nintent);
					final Call call = CallController.getInstance().getCall(id);
					if (call != null) {
						final int state = call.getState();
						final boolean isVideo = call.isVideo() && CallController.getInstance().isVideoEnabled();
						// Incoming calls get the full-screen IncomingCallActivity and waiting
						// calls get a dialog over this activity. Any other state goes through
						// handleOngoingCall.
						if (state == Call.STATE_INCOMING) {
							setInCallFlags();

							final Intent callScreen = IntentFactory.createClearTopIntent(activity, IncomingCallActivity.class);
							callScreen.setAction("action_voice_call");
							callScreen.putExtra("EXTRA_CALL_ID", id);
							activity.startActivity(callScreen);
						} else if (state == Call.STATE_WAITING) {
							final View dlgView = CallSurfaceManager.inflateIncomingCallView(activity);

							final CustomAlertDialog dialog = CallSurfaceManager.createIncomingCallDialog(activity, dlgView);
							// Stored in the field so the termination, Bluetooth and rotation
							// handlers can reach the dialog.
							incomingCallDialog = dialog;
							// Each button listener dismisses the dialog before acting. The accept
							// paths then queue showCall for this id through handleOngoingCall.
							final View.OnClickListener acceptAudioListener = new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									dialog.dismiss();
									CallController.getInstance().acceptWaitingCall(false, id);
									handleOngoingCall(id);
								}
							};
							final View.OnClickListener acceptVideoListener = new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									dialog.dismiss();
									CallController.getInstance().acceptWaitingCall(true, id);
									handleOngoingCall(id);
								}
							};
							final View.OnClickListener rejectListener = new View.OnClickListener() {
								@Override
								public void onClick(final View v) {
									dialog.dismiss();
									CallController.getInstance().declineIncomingCall();
								}
							};

							// The video button is offered only when the call is video and
							// CallController has video enabled.
							CallSurfaceManager.bindIncomingCallView(isVideo, call.getDisplayName(), call.getDisplayNumber(), dlgView,
									acceptAudioListener, acceptVideoListener, rejectListener);
							incomingCallDialog.show();
						} else {
							handleOngoingCall(id);
						}
					} else {
						CallController.getInstance().getAppNotificationManager().cancelCallNotification();
					}
				} else {
					CallController.getInstance().getAppNotificationManager().cancelCallNotification();
				}
			} else if ("action_voice_call_update".equals(action)) {
				final int id = nintent.getIntExtra("EXTRA_CALL_ID", -1);
				if (id != -1) {
					// Update actions skip the state check and go straight to showing the call; a
					// missing id cancels the notification.
					activity.setIntent(nintent);
					handleOngoingCall(id);
				} else {
					CallController.getInstance().getAppNotificationManager().cancelCallNotification();
				}
			} else if ("action_voice_call_selected".equals(action)) {
				// Unlike the other voice actions, a missing id or unknown call does nothing here,
				// and showCall is told the call came from a selection.
				final int id = nintent.getIntExtra("EXTRA_CALL_ID", -1);
				if (id != -1) {
					activity.setIntent(nintent);
					final Call call = CallController.getInstance().getCall(id);
					if (call != null) {
						setInCallFlags();
						((CallActivityCallbacks) activity).showCall(call, true);
					}
				}
			} else if ("action_xsi_call".equals(action)) {
				activity.setIntent(nintent);
				((CallActivityCallbacks) activity).showXsiCall();
			} else if ("action_voicemail".equals(action)) {
				showDialpadTab();
			} else if ("action_missed_calls".equals(action)) {
				// Show missed tab
				((CallActivityCallbacks) activity).showMissedCalls();
				// The missed-calls notification is cleared once that tab has been shown.
				CallController.getInstance().getAppNotificationManager().clearMissedCallsNotification();
			}
		}
	}

	/**
	 * Applies only to phones: landscape lays the dialog buttons out horizontally and portrait
	 * vertically. Tablets and other orientations keep the current layout, and nothing changes when
	 * no dialog is showing.
	 */
	public void handleConfigurationChanged(final Configuration newConfig) {
		if (!CallController.getInstance().isTablet()) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setDialogOrientation(incomingCallDialog, LinearLayout.HORIZONTAL);
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				setDialogOrientation(incomingCallDialog, LinearLayout.VERTICAL);
			}
		}
	}

	/**
	 * Lets the activity turn the screen on, appear over the lock screen and ignore cheek touches.
	 * API 27 and later use the Activity methods, and older versions use the matching window flags.
	 * The change is posted to the UI thread, and updateCurrentCalls reverses it.
	 */
	public void setInCallFlags() {
		Logger.logDebug(LOG_TAG, "setInCallFlags()");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
					activity.setTurnScreenOn(true);
					activity.setShowWhenLocked(true);
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
				} else {
					activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
							| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
				}
			}
		});
	}

	/**
	 * Expects the dialog content to contain incomingcall_call_layout as a LinearLayout.
	 */
	private static void setDialogOrientation(final Dialog dialog, final int orientation) {
		if (dialog != null && dialog.isShowing()) {
			final LinearLayout linearLayout = (LinearLayout) dialog.findViewById(R.id.incomingcall_call_layout);
			linearLayout.setOrientation(orientation);
		}
	}

	/**
	 * Inflated with no parent. On a phone already in landscape, the button row starts horizontal,
	 * matching what handleConfigurationChanged would set.
	 */
	public static View inflateIncomingCallView(Activity activity) {
		final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dlgView = inflater.inflate(R.layout.incoming_call, null);

		if (!CallController.getInstance().isTablet()) {
			// for phone set orientation
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((LinearLayout) dlgView.findViewById(R.id.incomingcall_call_layout)).setOrientation(LinearLayout.HORIZONTAL);
			}
		}
		return dlgView;
	}

	/**
	 * Builds the dialog but does not show it; the caller binds the view and calls show.
	 */
	public static CustomAlertDialog createIncomingCallDialog(final Activity activity, final View view) {
		final CustomAlertDialog.AlertDialogBuilder incomingDlg = new CustomAlertDialog.AlertDialogBuilder(activity);
		incomingDlg.setIncomingCallStyle().setCustomView(view);
		return incomingDlg.create();
	}

	/**
	 * Passes the id to uiHandler as message 17, so the call screen is shown from processMessage
	 * rather than from the caller.
	 */
	private void handleOngoingCall(final int id) {
		Logger.logDebug(LOG_TAG, "[surfaces] handleOngoingCall " + id);
		final Message msg = uiHandler.obtainMessage(17);
		msg.arg1 = id;
		uiHandler.sendMessage(msg);
	}

	/**
	 * Fills an inflated incoming_call view with the avatar, name, number and headline, and
	 * attaches the given listeners to the three button layouts.
	 */
	public static void bindIncomingCallView(final boolean isVideo,
									 final String callerName,
									 final String callerNumber,
									 final View dlgView,
									 final View.OnClickListener acceptVoiceListener,
									 final View.OnClickListener acceptVideoListener,
									 final View.OnClickListener rejectListener) {

		final ImageView avatar = dlgView.findViewById(R.id.incoming_call_avatar);
		CallController.getInstance().displayProfileImage(callerName, callerNumber, avatar);

		final TextView nameView = dlgView.findViewById(R.id.incoming_call_name);
		nameView.setText(callerName);
		// show caller number
		final TextView numberView = dlgView.findViewById(R.id.incoming_call_number);
		numberView.setText(callerNumber);

		final TextView callText = dlgView.findViewById(R.id.incoming_call_text);
		if (isVideo) {
			callText.setText(R.string.incoming_video_call);
		} else {
			callText.setText(R.string.incoming_call);
		}

		// for video call audio layout title should be Accept as audio

		final RelativeLayout audioAnswer = dlgView.findViewById(R.id.audio_call_answer_layout);

		// The audio and video answer layouts use the same inner ids, so each image and label is
		// looked up inside its own layout rather than in dlgView.
		final ImageView accept = audioAnswer.findViewById(R.id.incoming_call_button_image);
		accept.setImageResource(R.drawable.incomingcall_voice_regular);
		final TextView audioCallLabel = audioAnswer.findViewById(R.id.incoming_call_button_text);
		if (isVideo) {
			audioCallLabel.setText(R.string.btn_call_accept_audio_value);
		} else {
			audioCallLabel.setText(R.string.accept);
		}
		audioAnswer.setOnClickListener(acceptVoiceListener);

		final RelativeLayout videoAnswer = dlgView.findViewById(R.id.video_call_answer_layout);

		final ImageView videoAccept = videoAnswer.findViewById(R.id.incoming_call_button_image);
		videoAccept.setImageResource(R.drawable.incomingcall_video_regular);
		final TextView videoCallLabel = videoAnswer.findViewById(R.id.incoming_call_button_text);
		videoCallLabel.setText(R.string.btn_call_accept_video_value);
		videoAnswer.setOnClickListener(acceptVideoListener);
		// INVISIBLE rather than GONE keeps the video button's space, so the other buttons stay in
		// place for voice calls.
		if (!isVideo) {
			videoAnswer.setVisibility(View.INVISIBLE);
		}

		final RelativeLayout reject = dlgView.findViewById(R.id.call_reject_layout);
		reject.setOnClickListener(rejectListener);
	}

	/**
	 * When isOnMainThread reports true, the toggle runs on a new thread named
	 * handleSwitchVoipMode; otherwise it runs on the caller's thread.
	 */
	public void switchVoipMode() {
		if (StringUtils.isOnMainThread()) {
			new Thread("handleSwitchVoipMode") {
				@Override
				public void run() {
					applyVoipMode();
				}
			}.start();
		} else {
			applyVoipMode();
		}
	}

	/**
	 * Flips the stored VoIP-mode preference and applies the result. For example, if VoIP mode was
	 * off, vmodeActive becomes true, the outgoing call option is set to 3 and the SIP connection
	 * manager is told VoIP mode is on. When switched off, option 0 is chosen only if call
	 * permissions are held, call-through is possible and the configuration shows it; otherwise
	 * option 1 is used.
	 */
	private static void applyVoipMode() {

		boolean vmodeActive = !CallPreferences.isVoipModeActive();
		CallPreferences.setVoipModeActive(vmodeActive);
		Logger.logDebug(LOG_TAG, "VoIP mode enabled: " + vmodeActive);

		// Push registration is refreshed only when push notifications are enabled in the
		// configuration.
		if (CallController.getInstance().getUCConfiguration().isPnEnabled()) {
			PushLocationManager.updatePushNotifications();
		}
		final CallSettings callSettings = CallSettings.getInstance();
		if (vmodeActive) {
			callSettings.setOutgoingCallOption(3);
			CallController.getInstance().getSipConnectionManager().onVoipModeEnabled();
		} else {
			if (Permissions.hasCallPermissions() && callSettings.canCallThrough()
					&& CallController.getInstance().getUCConfiguration().isCallThroughShown()) {
				callSettings.setOutgoingCallOption(0);
			} else {
				callSettings.setOutgoingCallOption(1);
			}
			CallController.getInstance().getSipConnectionManager().onVoipModeDisabled();
		}
	}

	@Override
	public void onCallInfoUpdated(Call call) {

	}

	@Override
	public void onWaitingCallTerminated() {
		// Posts message 21 so the dialog is dismissed later from processMessage.
		final Message msg = uiHandler.obtainMessage(21);
		uiHandler.sendMessage(msg);
	}

	@Override
	public void onIncomingCallTerminated() {

	}

	@Override
	public void onAnswerCallViaBluetooth() {
		// Answers by clicking the dialog's audio answer layout, so the same acceptAudioListener
		// path runs as for a tap. With no showing dialog, the event is ignored.
		if (incomingCallDialog != null && incomingCallDialog.isShowing()) {
			final View audioCallAnswer = incomingCallDialog.findViewById(R.id.audio_call_answer_layout);
			performClickOn(audioCallAnswer);
		}
	}

	@Override
	public void onDeclineCallViaBluetooth() {
		// Declines in the same way, by clicking the reject layout so its listener runs.
		if (incomingCallDialog != null && incomingCallDialog.isShowing()) {
			final View declineCall = incomingCallDialog.findViewById(R.id.call_reject_layout);
			performClickOn(declineCall);
		}
	}

	@Override
	public void updateCurrentCalls() {

		// When no call is in progress, reverses setInCallFlags on the UI thread. In every case the
		// activity is then asked to refresh its call list.
		if (!CallController.getInstance().isCurrentlyCalling()) {
			Logger.logDebug(LOG_TAG, "clearInCallFlags()");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
						activity.setTurnScreenOn(false);
						activity.setShowWhenLocked(false);
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
					} else {
						activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
								| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
								| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
					}
				}
			});
		}
		((CallActivityCallbacks) activity).refreshCalls();
	}

	@Override
	public void showChatTab() {
		((CallActivityCallbacks) activity).showChatTab();
	}

	@Override
	public void showDialpadTab() {
		((CallActivityCallbacks) activity).showDialpad();
	}

	@Override
	public void hideDialpadTab() {

	}

	private void performClickOn(final View view) {
		// The click is posted to the view's queue, so it runs on the UI thread after the current
		// event finishes. A null view, for example when the id is not found, is skipped.
		if (view != null) {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.performClick();
				}
			});
		}
	}
}
