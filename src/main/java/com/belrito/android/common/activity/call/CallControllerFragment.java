package com.belrito.android.common.activity.call;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActionListener;
import com.belrito.android.common.activity.CallActivityCallbacks;
import com.belrito.android.common.callbacks.CallStateListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.invite.RecordingManager;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ErrorDialogs;

import org.belrito.common.ui.R;

/**
 * Call page of the call/chat pager: shows the current call (party and state) over the call
 * control grid (WaitingCallsFragment: mute, dial pad, speaker, end, camera swap; the overflow's
 * new call, transfer and conference open the number chooser, transfer completes a talk-first
 * transfer) with the view of the call in the background. refresh follows the call's state; when no call is left the page
 * asks the activity to close the call view. A single tap shows or hides the controls. With
 * security classification or call recording provisioned, the security and recording controls
 * (CallSecurityFragment) show between the call's state and the control grid.
 */
public class CallControllerFragment extends Fragment implements CallActionListener, CallControlFragment.CallControlListener {

	private TextView nameView;
	private TextView stateView;
	private View controlsView;
	private WaitingCallsFragment controls;
	private boolean controlsShown = true;
	private View securityView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundResource(R.color.CallContentBackground);
		nameView = new TextView(inflater.getContext());
		nameView.setTextColor(getResources().getColor(R.color.CallPrimaryText));
		stateView = new TextView(inflater.getContext());
		stateView.setTextColor(getResources().getColor(R.color.CallSecondaryText));
		controlsView = new FrameLayout(inflater.getContext());
		controlsView.setId(View.generateViewId());
		securityView = new FrameLayout(inflater.getContext());
		securityView.setId(View.generateViewId());
		layout.addView(nameView);
		layout.addView(stateView);
		layout.addView(securityView);
		layout.addView(controlsView);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Call call = CallController.getInstance().getCurrentCall();
		controls = new WaitingCallsFragment();
		Bundle args = new Bundle();
		args.putBoolean("EXTRA_HAS_MORE_THAN_ONE_CAMERA", call != null && call.isVideo() && Camera.getNumberOfCameras() > 1);
		AppSettings settings = CallController.getInstance().getUCConfiguration();
		boolean security = settings.isSecurityClassificationEnabled() || settings.isCallsRecordingEnabled();
		args.putBoolean("EXTRA_HAS_CALL_SECURITY", security);
		controls.setArguments(args);
		controls.setCallActionListener(this);
		controls.setCallListener(this);
		getChildFragmentManager().beginTransaction().add(controlsView.getId(), controls).commitNow();
		refresh();
		if (security) {
			loadCallSecurity(settings);
		}
	}

	/**
	 * Reads the provisioned classification levels and recording mode from the XSI services, then
	 * shows the security and recording controls (CallSecurityFragment) for the call.
	 */
	private void loadCallSecurity(final AppSettings settings) {
		final XsiClient client = CallController.getInstance().getXsiRequestManager();
		new Thread() {
			@Override
			public void run() {
				try {
					if (settings.isSecurityClassificationEnabled()) {
						CallController.getInstance().getSecurityClassificationManager().load(client);
					}
					if (settings.isCallsRecordingEnabled()) {
						RecordingManager.getInstance().load(client);
					}
				} catch (final XsiException e) {
					securityView.post(new Runnable() {
						@Override
						public void run() {
							if (isAdded()) {
								ErrorDialogs.show(getActivity(), e);
							}
						}
					});
					return;
				}
				securityView.post(new Runnable() {
					@Override
					public void run() {
						if (isAdded()) {
							getChildFragmentManager().beginTransaction()
									.add(securityView.getId(), new CallSecurityFragment()).commitNow();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	/** Shows the current call's state, or closes the call view when no call is left. */
	public void refresh() {
		CallController controller = CallController.getInstance();
		Call call = controller.getCurrentCall();
		if (nameView == null) {
			return;
		}
		if (call == null) {
			if (getActivity() instanceof CallStateListener) {
				((CallStateListener) getActivity()).closeCurrentCallView();
			}
			return;
		}
		nameView.setText(call.getDisplayName());
		int state = R.string.ongoing_call;
		if (call.isOnHold()) {
			state = R.string.onhold_uppercase;
		} else if (call.isOutgoing() && !call.isAccepted()) {
			state = R.string.callingnull;
		}
		stateView.setText(state);
		controlsView.setVisibility(controlsShown ? View.VISIBLE : View.GONE);
		if (controls != null && controls.getView() != null) {
			Bundle args = controls.getArguments();
			args.putBoolean("isSpeakerOn", controller.getSpeakerOn());
			args.putBoolean("hasBluetooth", controller.isBluetoothDeviceAvailable());
			args.putBoolean("isBluetooth", controller.isAudioThroughBluetooth());
			args.putBoolean("isEarlyMEdia", !call.isAccepted());
			args.putBoolean("isMuted", call.isMuted());
			args.putBoolean("isOnHold", call.isOnHold());
			args.putBoolean("isRemoteHold", call.isRemoteHold());
			args.putBoolean("hasTransferTalkFirst", controller.isTransferPending());
			controls.applyCallState();
			Call background = null;
			for (Call other : controller.getAllCalls()) {
				if (other != call && other.isAccepted()) {
					background = other;
				}
			}
			controls.addWaitingCall(background);
		}
	}

	@Override
	public void onFunctionSelected(int functionId) {
		CallController controller = CallController.getInstance();
		Call call = controller.getCurrentCall();
		if (functionId == 0) {
			controller.executeMute();
		} else if (functionId == 1) {
			controller.toggleHold();
		} else if (functionId == 2) {
			controller.toggleSpeaker();
		} else if (functionId == 4 && getActivity() instanceof CallActivityCallbacks) {
			((CallActivityCallbacks) getActivity()).showDialpad();
		} else if (functionId == 5 || functionId == 10) {
			controller.requestNumberFor(functionId == 5 ? 1 : 3);
		} else if (functionId == 9 && controller.isTransferPending()) {
			controller.completeTransfer();
		} else if (functionId == 9) {
			controller.requestNumberFor(2);
		} else if (functionId == 13) {
			showMoreFunctions();
		} else if (functionId == 14 && call != null) {
			controller.endCall(call.getId());
		}
	}

	/** The overflow button offers what the phone row has no room for: new call, transfer, conference. */
	private void showMoreFunctions() {
		final int[] functions = { 5, 9, 10 };
		new AlertDialog.Builder(getActivity())
				.setItems(new CharSequence[] { getString(R.string.new_call), getString(R.string.transfer),
						getString(R.string.conference) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onFunctionSelected(functions[which]);
					}
				}).show();
	}

	/** The view of the call in the background was tapped: that call becomes the current one. */
	@Override
	public void onControlViewClicked(View view) {
		Call call = CallController.getInstance().getCall((Integer) view.getTag());
		if (call != null) {
			CallController.getInstance().swapCalls(call);
		}
	}

	/** 1 is the camera swap; 0 (back, hide timer) leaves the controls as they are. */
	@Override
	public void onCallControlAction(int controlAction) {
		if (controlAction == 1) {
			CallController.getInstance().swapCamera();
		}
	}

	/** Shows or hides the call controls. */
	public void toggleControls() {
		controlsShown = !controlsShown;
		refresh();
	}

	/** Called before the page leaves the pager. */
	public void cleanUp() {
		nameView = null;
		stateView = null;
	}
}
