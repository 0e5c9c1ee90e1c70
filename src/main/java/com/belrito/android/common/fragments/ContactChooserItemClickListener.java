/*
 * Holds the adapter, activity and name passed in by showForContact. A tap dismisses the shared
 * dialog, then places a call to the tapped row's text.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.belrito.android.common.activity.ActionListAdapter;

/**
 * Handles a tap in the multi-number dialog opened by ContactChooserFragment.showForContact.
 */
final class ContactChooserItemClickListener implements AdapterView.OnItemClickListener
{
	final ActionListAdapter adapter;
	final Activity activity;
	final String name;

	ContactChooserItemClickListener(ActionListAdapter adapter,
			Activity activity, String name) {
		this.adapter = adapter;
		this.activity = activity;
		this.name = name;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The dialog is closed before placeCall presses back and hands the number over.
		ContactChooserFragment.dismissChooser();
		ContactChooserFragment.placeCall(adapter.getMenuItem(position).getText().toString(), activity, name);
	}
}
