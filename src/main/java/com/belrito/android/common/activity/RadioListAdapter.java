package com.belrito.android.common.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import org.belrito.client.common.R;

import java.util.List;

/**
 * Special list adapter for ListPreferences.
 */
public final class RadioListAdapter extends ArrayAdapter {

	/**
	 * an array of CheckableItems to populate the radio list.
	 */
	private List<CheckableItem> items;

	/**
	 * The initializing constructor.
	 * 
	 * @param context
	 *            the context that encapsulates the underlying activity.
	 * @param checkables
	 *            an array of CheckableItems to populate the radio list.
	 */
	public RadioListAdapter(Context context, List<CheckableItem> checkables) {
		super(context, R.layout.list_item_listpreference, checkables);
		// This is the same list the superclass holds. getItem, getView and getCount all read it.
		items = checkables;
	}

	/**
	 * Get the checkable item based on the position.
	 * 
	 * @param position
	 *            The position of a view that we want information for.
	 * @return The view that is on the at the specified position on the list.
	 */
	@Override
	public Object getItem(int position) {
		// This returns the CheckableItem at the position and throws for a position out of range.
		return items.get(position);
	}

	/**
	 * Return a view that displays the data at the specified position in the
	 * data set. You can either create a View manually or inflate it from an XML
	 * layout file.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RadioViewHolder holder;

		// The holder is built once per inflated row, and recycled rows reuse its cached views.
		if (convertView == null) {
			holder = new RadioViewHolder();

			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent means layout attributes on the XML root are not
			// applied.
			convertView = inflater.inflate(R.layout.list_item_listpreference, null);

			holder.label = (TextView) convertView.findViewById(R.id.text);
			holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);

			convertView.setTag(holder);
		} else {
			holder = (RadioViewHolder) convertView.getTag();
		}

		CheckableItem checkable = items.get(position);
		holder.label.setText(checkable.getText());
		// Both fields are set on every bind, because a recycled row still shows the previous
		// item's text and check state.
		holder.radioButton.setChecked(checkable.isChecked());

		return convertView;
	}

	/**
	 * Get the number of items in the adapter.
	 * 
	 * @return the number of items on the list.
	 */
	@Override
	public int getCount() {
		// The count follows the list's current size.
		return items.size();
	}

	/**
	 * Holds the label and radio button textviews for this list adapter so it
	 * can be reused. by avoiding a potentially expensive call to
	 * findViewById(int) after the view has been inflated.
	 */
	private static final class RadioViewHolder {
		/**
		 * a text view used to display the label of the item on the list.
		 */
		TextView label;

		/**
		 * a radio button set for each item on the list.
		 */
		RadioButton radioButton;
	}
}
