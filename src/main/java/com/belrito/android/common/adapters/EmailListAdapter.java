/*
 * Fills one row per e-mail address of a directory contact: the label and the address go into the
 * two text views of the phone row layout. A tap on a row passes that row's address to the
 * DirectoryInfoListener given to the constructor.
 */
package com.belrito.android.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.listener.DirectoryInfoListener;
import com.belrito.android.xsilibrary.core.ContactEmail;
import com.smartucone.android.R;

import java.util.List;

/**
 * E-mail addresses of a directory contact; a tap on a row hands its address to the listener.
 */
public final class EmailListAdapter extends ArrayAdapter<ContactEmail> {

    private final DirectoryInfoListener listener;

    public EmailListAdapter(Context context, List<ContactEmail> emails, DirectoryInfoListener listener) {
        // The layout id is also passed to the ArrayAdapter, but getView inflates and fills the
        // rows itself.
        super(context, R.layout.contact_phone_row, emails);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused, and a new row is inflated only when there is none.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.contact_phone_row, parent, false);
        }
        final ContactEmail email = getItem(position);
        ((TextView) row.findViewById(R.id.phone_number_label)).setText(email.getLabel());
        ((TextView) row.findViewById(R.id.phone_number_text)).setText(email.getEmail());
        // The listener is set again on each bind, so a recycled row reports the address of its
        // current position, not the one it showed before.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEmailClicked(email.getEmail());
            }
        });
        return row;
    }
}
