/*
 * Drives the in-call screen for server-side (Xsi) calls: the fragment registers itself as the Xsi
 * call manager's UI listener in onCreate and removes itself in onDestroy. The manager's callbacks
 * and onResume all lead into updateCallDisplay, which fills in the caller details, the
 * background-call row, the grid button states, the hold button and a waiting-call dialog. Grid
 * taps arrive as numeric keys in onFunctionSelected and become manager or controller requests. The
 * CallControlState singleton is shared with the grid. The waitingCallDialog field tracks the one
 * waiting-call dialog that may be open.
 */
package com.belrito.android.common.activity.call;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ActionListAdapter;
import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.CallSurfaceManager;
import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.activity.view.BackgroundCallView;
import com.belrito.android.common.activity.view.IncallGrid;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCall;
import com.belrito.android.common.calls.xsi.XsiCallEventsListener;
import com.belrito.android.common.invite.CallControlState;
import com.belrito.android.log.Logger;
import com.belrito.android.util.ButtonDrawables;
import com.belrito.android.util.StringUtils;

import org.belrito.android.common.R;

import java.util.ArrayList;

/**
 * Fragment for managing in-call duties when using Xsi-based interface
 * (AKA Server-side calls).
 */
public class InCallFragment extends FocusFragment implements
		View.OnClickListener, CallActionListener, XsiCallEventsListener {

	protected static final String logTag = Logger
			.getUiTag(InCallFragment.class);

	private TextView displayNameView;

	private TextView displayMobileView;
	private TextView statusView;
	private TextView clockView;

	private TextView participantCountView;
	private ImageView avatarView;
	private View hangupButton;
	private IncallGrid controls;

	private LinearLayout waitingCallsLayout;
	private RelativeLayout callBar;

	/**
	 * Singleton fetched in onCreate and bound to the grid in onViewCreated, so onCreate must run
	 * first; updateCallDisplay pushes the conference, background-call and control-enabled flags
	 * into it.
	 */
	private CallControlState controlState;

	/**
	 * Grid key 1 is the hold button. A textId of zero or less keeps the current title, and
	 * layoutButtons is called last so the new selected, enabled and title values are redrawn.
	 */
	private void updateHoldUiControls(boolean enabledFlag, int textId,
			boolean selectedFlag) {
		Logger.logDebug(
				logTag,
				"[xsi-call-fragment] [TEST] updateHoldUiControls()"
						+ " enabledFlag=" + enabledFlag + " selectedFlag="
						+ selectedFlag + " textId=" + textId);
		controls.setButtonSelected(1, selectedFlag);
		controls.setButtonEnabled(1, enabledFlag);
		if (textId > 0) {
			controls.setButtonTitle(1, textId);
		}
		controls.layoutButtons();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeUIListener in onDestroy, so manager callbacks reach this fragment only
		// between those two lifecycle points.
		CallController.getInstance().getXsiCallManager().setUIListener(this);
		controlState = CallControlState.getInstance();
	}

	@Override
	public void onDestroy() {
		CallController.getInstance().getXsiCallManager().removeUIListener();
		// Closes any open waiting-call dialog so it does not outlive the fragment.
		dismissWaitingDialog();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.call, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Logger.logDebug(logTag, "[xsi-call-fragment] onViewCreated()#started");

		callBar = (RelativeLayout) view.findViewById(R.id.call_bar);
		callBar.setBackground(ButtonDrawables
				.getSecondaryStateDrawable(getContext()));
		this.displayNameView = (TextView) view
				.findViewById(R.id.tv_call_displayname);

		this.displayMobileView = (TextView) view
				.findViewById(R.id.tv_call_displaymobile);

		this.participantCountView = (TextView) view
				.findViewById(R.id.participant_count);

		this.statusView = (TextView) view.findViewById(R.id.tv_call_status);
		this.clockView = (TextView) view.findViewById(R.id.tv_call_clock);
		waitingCallsLayout = (LinearLayout) view
				.findViewById(R.id.waiting_calls_layout);
		avatarView = (ImageView) view.findViewById(R.id.icon_avatar);
		hangupButton = view.findViewById(R.id.btn_call_hangup);
		hangupButton.setOnClickListener(this);
		controls = (IncallGrid) view.findViewById(R.id.gridControls);
		// The grid is bound to the shared control state before its listener is set and its first
		// layout, so the first drawing already reflects that state.
		controls.bindFunctionManager(controlState);
		controls.setCallFunctionListener(this);
		controls.layoutButtons();

		// Hide the transfer controls and the overflow button.
		LinearLayout overflowControls = (LinearLayout) view
				.findViewById(R.id.transferCallControls);
		overflowControls.setVisibility(View.GONE);
		ImageButton overflowButton = (ImageButton) view
				.findViewById(R.id.callOverflow);
		overflowButton.setVisibility(View.INVISIBLE);

		// Hide the chat controls.
		RelativeLayout chatControls = (RelativeLayout) view
				.findViewById(R.id.chat_layout);
		chatControls.setVisibility(View.INVISIBLE);
		View leftMargin = view.findViewById(R.id.leftMargin);
		View rightMargin = view.findViewById(R.id.rightMargin);
		View paddingMobile = view.findViewById(R.id.paddingMobile);

		// Show the Xsi call indicator in the call quality slot.
		final ImageView callquality = (ImageView) view.findViewById(R.id.call_quality);
		// The Xsi call icon is tinted with the call_white colour taken from the image view's own
		// context.
		final Context context = callquality.getContext();
		final Drawable xsiCallDrawable = StringUtils.tintDrawable(context, R.drawable.xsi_call,
				ContextCompat.getColor(context, R.color.call_white));
		callquality.setImageDrawable(xsiCallDrawable);
		callquality.setVisibility(View.VISIBLE);

		// Tablets show the side margins and hide the mobile padding; phones do the opposite.
		if (CallController.getInstance().isTabletSpecific()) {
			leftMargin.setVisibility(View.VISIBLE);
			rightMargin.setVisibility(View.VISIBLE);
			paddingMobile.setVisibility(View.GONE);
		} else {
			leftMargin.setVisibility(View.GONE);
			rightMargin.setVisibility(View.GONE);
			paddingMobile.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Updates call display using latest Call status information.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Pulls the current and background calls from the manager on every resume. A null current
		// call makes updateCallDisplay end the call instead of drawing it.
		updateCallDisplay(CallController.getInstance().getXsiCallManager()
				.getCurrentCall(), CallController.getInstance()
				.getXsiCallManager().getBackgroundCall());
	}

	@Override
	protected final View getDefaultFocusView() {
		// No view receives default focus.
		return null;
	}


	// CallActionListener

	@Override
	public final void onFunctionSelected(int key) {

		// Keys are grid button ids. Hold (1) disables its button before toggling. The button stays
		// disabled until onHoldStateChanged reports back, and a remote hold keeps it disabled even
		// then.
		switch (key) {
		case 1: // hold
			controls.setButtonEnabled(1, false);
			controls.layoutButtons();
			CallController.getInstance().getXsiCallManager().toggleHold();
			break;
		case 6: // swap
			CallController.getInstance().getXsiCallManager().swap(getActivity());
			break;
		// With a conference already present, key 7 adds a participant; without one, it merges the
		// calls.
		case 7: // merge or add participant
			if (CallController.getInstance().getXsiCallManager()
					.hasConference()) {
				CallController.getInstance().getXsiCallManager()
						.addParticipant(getActivity());
			} else {
				CallController.getInstance().getXsiCallManager()
						.merge(getActivity());
			}
			break;
		// Keys 8 and 10 both ask the controller for an Xsi conference.
		case 8:
		case 10: // conference
			CallController.getInstance().requestXsiConference();
			break;
		case 9: // transfer
			// With a background call, a menu of transfer targets is shown; without one, the tap
			// goes straight to a transfer to a new number.
			if (CallController.getInstance().getXsiCallManager()
					.hasBackgroundCall()) {
				final ArrayList<CallMenuItem> items = new ArrayList<>();

				final FragmentActivity activity = getActivity();
				// The menu is built only while an activity exists and the fragment is attached;
				// otherwise the tap does nothing.
				if (activity != null && !isDetached()) {
					XsiCall backgroundCall = CallController.getInstance()
							.getXsiCallManager().getBackgroundCall();
					String transferToBackgroundTitle;
					// Any exception while formatting the title with the background call's display
					// name falls back to the unformatted transfer_to_user string.
					try {
						transferToBackgroundTitle = getString(R.string.transfer_to_user,
                                backgroundCall.getDisplayName());
					}
					catch(Exception e){
						transferToBackgroundTitle = getString(R.string.transfer_to_user);
					}
					// A conference background call cannot be a transfer target, so in that case
					// only option 1, transfer to a new number, is listed.
					if (!backgroundCall.isConference()) {
						items.add(new CallMenuItem(transferToBackgroundTitle, 0));
					}
					items.add(new CallMenuItem(
							getString(R.string.transfer_to_new), 1));
					final ActionListAdapter adapter = new ActionListAdapter(activity,
							items);
					final ListView menuListView = new ListView(activity);
					menuListView.setDivider(ContextCompat.getDrawable(getContext(),
							R.color.CallSeparators));
					menuListView.setDividerHeight(1);
					menuListView.setCacheColorHint(ContextCompat.getColor(
							getContext(), R.color.CallContentBackground));
					menuListView.setAdapter(adapter);

					final CustomAlertDialog.AlertDialogBuilder builder =
								new CustomAlertDialog.AlertDialogBuilder(activity);
					builder.setTitleResId(R.string.transfer).setCustomView(
							menuListView).setCancelable(true).setCanceledOnTouchOutside();
					final CustomAlertDialog dialog = builder.create();
					// The click listener is set after create() so that it can dismiss the created
					// dialog. Every item, including an unmatched command, dismisses the dialog.
					menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								AdapterView<?> adapterView,
								View view, int position, long l) {
							final CallMenuItem item = adapter
									.getMenuItem(position);
							// The command values 0 and 1 must match those given to the CallMenuItem
							// entries above.
							switch (item.getCommand()) {
							case 0: // transfer to background call
								CallController.getInstance()
										.getXsiCallManager()
										.startTransferToBackgroundCall(
                                                getActivity());
								break;
							case 1: // transfer to new number
								CallController.getInstance()
										.requestXsiTransfer();
								break;
							}
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			} else {
				CallController.getInstance().requestXsiTransfer();
			}
			break;
		}
	}

	/**
	 * Holds the waiting-call dialog currently shown, or null; dismissWaitingDialog both closes it
	 * and clears it.
	 */
	private Dialog waitingCallDialog;

	private void updateCallDisplay(XsiCall currentCall,
			final XsiCall backgroundCall) {
		// The waiting call is read before the null check but is used only when a current call
		// exists.
		final XsiCall waitingCall = CallController.getInstance()
				.getXsiCallManager().getWaitingCall();
		// With no current call, the manager ends the call and no view or dialog is touched, so an
		// open waiting dialog stays as it is.
		if (currentCall == null) {
			CallController.getInstance().getXsiCallManager()
					.endCall(getActivity());
		} else {
			this.displayNameView.setText(currentCall.getDisplayName());
			this.displayMobileView.setText(currentCall.getDisplayNumber());
			if (currentCall.isConference()) {
				this.avatarView.setVisibility(View.VISIBLE);
				this.avatarView.setImageResource(R.drawable.call_btn_participants);
			} else {
				this.avatarView.setVisibility(View.INVISIBLE);
			}
			// While alerting, the status text replaces the clock. Otherwise the clock is shown,
			// and its text comes from onTimeChanged.
			if (currentCall.isAlerting()) {
				statusView.setVisibility(View.VISIBLE);
				statusView.setText(R.string.callingnull);
				clockView.setVisibility(View.GONE);

			} else {
				statusView.setVisibility(View.GONE);
				clockView.setVisibility(View.VISIBLE);
			}

			Logger.logDebug(logTag,
					"[xsi-call-fragment] rebuildBackgroundCalls()");

			// On phones the row is rebuilt from scratch on every update and holds at most one
			// BackgroundCallView. On tablets the layout is never touched here.
			if (!CallController.getInstance().isTabletSpecific()) {
				waitingCallsLayout.removeAllViews();
				if (backgroundCall == null) {
					waitingCallsLayout.setVisibility(View.GONE);
				} else {
					BackgroundCallView backgroundCallView = new BackgroundCallView(
							CallController.getInstance().getContext());
					// 1: alerting, 2: active, 3: otherwise
					int state;
					// Alerting is checked first, so an alerting call that also reports active
					// still maps to state 1.
					if (backgroundCall.isAlerting()) {
						state = 1;
					} else if (backgroundCall.isActive()) {
						state = 2;
					} else {
						state = 3;
					}
					// Tagged with the call id so the view can be matched to its call.
					backgroundCallView.setTag(backgroundCall.getCallId());
					backgroundCallView.bindDetails(
							backgroundCall.getDisplayName(),
							backgroundCall.getDisplayNumber(), state);
					waitingCallsLayout.addView(backgroundCallView);
					waitingCallsLayout.setVisibility(View.VISIBLE);
				}
			}

			// update button states for the current calls
			controlState.bindCallState(CallController.getInstance()
					.getXsiCallManager().hasConference(), CallController
					.getInstance().getXsiCallManager().hasBackgroundCall(),
					CallController.getInstance().getXsiCallManager()
							.isCallControlEnabled());
			// Redraws the grid with the flags just bound. onHoldStateChanged then sets the hold
			// button from the current call's hold flags.
			controls.layoutButtons();
			onHoldStateChanged(currentCall);
			// Any previous dialog is closed before a new one may be built, so repeated updates
			// with the same waiting call replace the dialog rather than stack copies of it.
			dismissWaitingDialog();

			if (waitingCall != null) {
				// The id is captured so that answer and decline act on the call that was waiting
				// when this dialog was built.
				final String callId = waitingCall.getCallId();
				final View incomingCallView = CallSurfaceManager
						.inflateIncomingCallView(getActivity());
				final CustomAlertDialog dialog = CallSurfaceManager
						.createIncomingCallDialog(
								getActivity(), incomingCallView);
				waitingCallDialog = dialog;
				// Each button dismisses the dialog first and then hands the captured call id to
				// the manager, to accept or to decline the call.
				final View.OnClickListener answerListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						CallController.getInstance().getXsiCallManager()
								.acceptWaitingCall(getActivity(), callId);
					}
				};

				final View.OnClickListener declineListener = new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
						CallController.getInstance().getXsiCallManager()
								.declineIncomingCall(callId);
					}
				};

				// The null listener passed between answer and decline leaves that middle action
				// without a handler.
				CallSurfaceManager.bindIncomingCallView(false,
						waitingCall.getDisplayName(),
						waitingCall.getDisplayNumber(), incomingCallView,
						answerListener, null, declineListener);
				waitingCallDialog.show();
			}
		}
	}

	private void dismissWaitingDialog() {
		if (waitingCallDialog != null) {
			waitingCallDialog.dismiss();
			waitingCallDialog = null;
		}
	}

	@Override
	public void onClick(View view) {
		// Only the hang-up button is registered with this listener, and it ends the current call
		// through the manager.
		if (view == hangupButton) {
			CallController.getInstance().getXsiCallManager()
					.endCall(getActivity());
		}
	}

	@Override
	public void onHoldStateChanged(final XsiCall call) {

		// A remote hold is checked before a local one. Remote hold gives a disabled, selected
		// button titled "on hold". Local hold gives an enabled, selected resume button. Otherwise
		// the button is enabled, unselected and titled hold.
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				if (call.isRemotelyHeld()) {
					updateHoldUiControls(false, R.string.onhold_uppercase, true);
				} else if (call.isHeld()) {
					updateHoldUiControls(true, R.string.btn_call_resume_value, true);
				} else {
					updateHoldUiControls(true, R.string.btn_call_hold_value, false);
				}
			}
		});
	}

	/**
	 * Called when calls have changed (XsiCallEventsListener).
	 */
	@Override
	public void onCallsUpdated(final XsiCall currentCall,
			final XsiCall backgroundCall) {
		// Manager events are wrapped in runOnUiThreadIfAttached before touching views; onResume
		// calls updateCallDisplay directly.
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				updateCallDisplay(currentCall, backgroundCall);
			}
		});
	}

	@Override
	public void onTimeChanged(final String clockTime) {
		runOnUiThreadIfAttached(new Runnable() {
			@Override
			public void run() {
				// The clock text is updated even while the clock is hidden for an alerting call,
				// so it is current when shown.
				clockView.setText(clockTime);
			}
		});
	}

	@Override
	public void onWaitingCallTerminated() {
		// Closes and clears the waiting-call dialog; it does nothing when no dialog is open.
		dismissWaitingDialog();
	}

	@Override
	public final void onFocusReady() {

		// getActivity() is checked because it may return null while the fragment is detached.
		if (getActivity() != null){
			getActivity().supportInvalidateOptionsMenu();
		}
	}
}
