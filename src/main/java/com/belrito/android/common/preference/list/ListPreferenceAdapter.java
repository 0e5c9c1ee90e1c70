/*
 * Array adapter that shows each item as a row with a text label and a radio button, and checks
 * only the row at the selected position. Rows are inflated once and reused: a ViewHolder kept in
 * the row's tag holds the two child views so they are looked up only once per row.
 */
package com.belrito.android.common.preference.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.smartucone.android.R;

public final class ListPreferenceAdapter extends ArrayAdapter<CharSequence> {
    private CharSequence[] items;
    private LayoutInflater inflater;

    /**
     * Starts at 0, so the first row is checked until setSelectedPosition is called; a value
     * outside the item range leaves every row unchecked.
     */
    private int selectedPosition = 0;

    public ListPreferenceAdapter(Context context, CharSequence[] items) {
        super(context, R.layout.list_item_listpreference, items);
        this.items = items;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A recycled row already carries its holder in the tag, so the view lookups run only for
        // newly inflated rows.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_listpreference, parent, false);

            viewHolder.text = (TextView) convertView.findViewById(com.google.android.gms.R.id.text);
            viewHolder.radio = (android.widget.RadioButton) convertView.findViewById(com.google.android.gms.R.id.radio);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CharSequence item = items[position];
        viewHolder.text.setText(item);

        // Both branches set the state because a recycled row may still be checked from the item it
        // showed before.
        if (selectedPosition == position) {
            viewHolder.radio.setChecked(true);
        }
        else {
            viewHolder.radio.setChecked(false);
        }

        return convertView;
    }

    /**
     * Only stores the index; rows already on screen change only when getView runs for them again.
     */
    public final void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    private static final class ViewHolder {
        TextView text;
        RadioButton radio;
    }
}
