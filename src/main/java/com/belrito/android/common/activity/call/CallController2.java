package com.belrito.android.common.activity.call;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallController;

import org.belrito.common.ui.R;

/**
 * Call page of the call/chat pager: shows the current call (party and state) with an end button.
 * A single tap shows or hides the controls.
 */
public class CallController2 extends Fragment implements View.OnClickListener {

	private TextView nameView;
	private TextView stateView;
	private Button endButton;
	private boolean controlsShown = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(inflater.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		nameView = new TextView(inflater.getContext());
		stateView = new TextView(inflater.getContext());
		endButton = new Button(inflater.getContext());
		endButton.setText(R.string.accessibility_endcall);
		endButton.setOnClickListener(this);
		layout.addView(nameView);
		layout.addView(stateView);
		layout.addView(endButton);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	private void refresh() {
		Call call = CallController.getInstance().getCurrentCall();
		if (nameView == null || call == null) {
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
		endButton.setVisibility(controlsShown ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View view) {
		Call call = CallController.getInstance().getCurrentCall();
		if (view == endButton && call != null) {
			CallController.getInstance().endCall(call.getId());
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
		endButton = null;
	}
}
