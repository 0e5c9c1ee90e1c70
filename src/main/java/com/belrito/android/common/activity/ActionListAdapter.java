/*
 * Adapts a list of CallMenuItem entries into single-text rows built from list_item_general.
 * getView reuses a recycled row through a holder kept in the view tag, then copies the item's text
 * and enabled flag onto that row's TextView. isEnabled reports the same flag, so a disabled item
 * is drawn greyed and cannot be selected. getItem, getCount and getMenuItem all read the list
 * given to the constructor, which is also the list handed to the ArrayAdapter superclass.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.belrito.common.ui.R;

import java.util.List;

/**
 * Raw ArrayAdapter backed by the same list that is passed to super. getItem returns the CallMenuItem
 * at that position.
 */
public final class ActionListAdapter extends ArrayAdapter {

	private List<CallMenuItem> items;

	public ActionListAdapter(Context context, List<CallMenuItem> items) {
		super(context, R.layout.list_item_general, items);
		this.items = items;
	}

	@Override
	public Object getItem(int position) {
		return getMenuItem(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActionItemViewHolder holder = null;
		View view = convertView;

		// A null convertView means there is no row to recycle, so one is inflated and its TextView
		// is cached in the tag to skip later findViewById calls.
		if (view == null) {
			holder = new ActionItemViewHolder();

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_general, null);

			holder.textView = (TextView) view.findViewById(R.id.text);
			view.setTag(holder);
		} else {
			holder = (ActionItemViewHolder) view.getTag();
		}

		CallMenuItem item = getMenuItem(position);
		// Text and enabled state are set on every bind because a recycled row still carries the
		// previous item's values.
		holder.textView.setText(item.getText());
		holder.textView.setEnabled(item.isEnabled());
		return view;
	}

	@Override
	public boolean isEnabled(int position) {
		return getMenuItem(position).isEnabled();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public CallMenuItem getMenuItem(int position) {
		return items.get(position);
	}

	private static final class ActionItemViewHolder {
		TextView textView;
	}
}
