/*
 * Shows one tappable e-mail row for the contact of a ContactDetails, or hides itself when that
 * contact has no e-mail. showDetails rebuilds the row on each call and hands taps on it to the
 * listener given by setListener.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.fragments.ContactDetails;
import com.belrito.android.common.view.listener.DirectoryInfoListener;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.xmpp.android.extended.Contact;
import com.smartucone.android.R;

/**
 * Directory details block of the contact card: the e-mail address of a directory or address book
 * contact. Hidden for other contacts.
 */
public class UserDirectoryInfo extends LinearLayout {

    /**
     * Read when the row is tapped, not when it is built, so a listener set after showDetails still
     * gets the click; while null, taps do nothing.
     */
    private DirectoryInfoListener listener;

    public UserDirectoryInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setListener(DirectoryInfoListener listener) {
        this.listener = listener;
    }

    public void showDetails(ContactDetails details) {
        // Drops the row of the previous call, so repeated calls never stack rows.
        removeAllViews();
        Object contact = details == null ? null : details.getContact();
        // A directory contact and an address book Contact keep the address under different
        // getters; any other type, or null details, gives null and the view hides.
        final String email = contact instanceof DirectoryContact ? ((DirectoryContact) contact).getEmailAddress()
                : contact instanceof Contact ? ((Contact) contact).getEmail() : null;
        if (TextUtils.isEmpty(email)) {
            setVisibility(GONE);
            return;
        }
        View row = LayoutInflater.from(getContext()).inflate(R.layout.contact_phone_row, this, false);
        ((TextView) row.findViewById(R.id.phone_number_label)).setText(R.string.ui_email_address);
        ((TextView) row.findViewById(R.id.phone_number_text)).setText(email);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEmailClicked(email);
                }
            }
        });
        addView(row);
        setVisibility(VISIBLE);
    }
}
