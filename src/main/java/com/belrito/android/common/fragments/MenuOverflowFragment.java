/*
 * Builds the item list each time the view is created, from the current call manager and settings,
 * so which items appear and the VoIP label reflect the state at that moment. A click looks up the
 * command of the tapped row through the adapter and hands it to the host activity.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrito.android.common.activity.ActionListAdapter;
import com.belrito.android.common.activity.CallMenuItem;
import com.belrito.android.common.callbacks.CallStateListener;
import com.belrito.android.common.settings.SessionUtils;

import org.belrito.common.application.ClientCommonApplication;
import org.belrito.common.ui.R;

import java.util.ArrayList;

/**
 * Overflow menu panel of the dial pad (DialerFragment shows and hides it): call pull, call park
 * retrieve and the VoIP-mode switch, each when the configuration offers it, as the call commands
 * 0, 1 and 2 of the activity (CallStateListener.onCallCommand).
 */
public class MenuOverflowFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		// Items are added in the order pull, park, VoIP mode, and positions shift when an earlier
		// one is missing. For example, with pull off, park is at position 0. The click handler
		// resolves the command through the adapter, so the commands stay correct.
		ArrayList<CallMenuItem> items = new ArrayList<CallMenuItem>();
		if (app.getCallManager().isCallPullEnabled()) {
			items.add(new CallMenuItem(getString(R.string.call_pull), 0));
		}
		if (app.getCallManager().isCallParkEnabled()) {
			items.add(new CallMenuItem(getString(R.string.call_park_retrieve), 1));
		}
		if (app.isVoipModeAvailable() && app.getAppSettings().isVoipModeSwitchEnabled()) {
			// The label names the opposite of the current mode: when VoIP mode is on, the item
			// reads voip_mode_off.
			items.add(new CallMenuItem(getString(SessionUtils.isVoipModeOn() ? R.string.voip_mode_off : R.string.voip_mode_on), 2));
		}
		final ActionListAdapter adapter = new ActionListAdapter(getActivity(), items);
		ListView list = new ListView(getActivity());
		list.setBackgroundResource(R.color.CallContentBackground);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// When the host is not a CallStateListener, the click is ignored.
				if (getActivity() instanceof CallStateListener) {
					((CallStateListener) getActivity()).onCallCommand(adapter.getMenuItem(position).getCommand());
				}
			}
		});
		return list;
	}
}
