/*
 * Sets the user's own presence through the application's PresenceManager. The screen is built in
 * code: three status rows and a row for the personal message. Tapping a status row sets the
 * status, keeps the current message and location, and closes the screen. The message row opens the
 * editor for a result, and a confirmed result is written back with the current status and
 * location.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.contacts.PresenceManager;
import com.smartucone.android.R;
import com.welmelin.android.common.util.IconUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Sets the user's own presence: a status row (available, away, busy) sets it and closes the
 * screen; the personal message row edits the message in EditIMMessageActivity.
 */
public class PresenceEditActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to tell the message editor's result apart.
     */
    private static final int EDIT_MESSAGE = 1;

    /**
     * Read from the application when the activity object is created, before onCreate runs.
     */
    private final PresenceManager presence = ClientCommonApplication.getInstance().getPresenceManager();
    private TextView messageView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishes without a screen when IM is disabled, as EditIMMessageActivity does.
        if (!ClientCommonApplication.getInstance().isImEnabled()) {
            finish();
            return;
        }
        ClientCommonApplication.initActivity(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Status codes of IconUtils: 0 available, 1 away, 2 busy.
        for (int status = 0; status <= 2; status++) {
            // Each listener needs its own final copy, because the loop variable keeps changing.
            final int code = status;
            TextView row = new TextView(this);
            IconUtils.showStatus(code, row);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the status changes; the current message and location are passed back
                    // unchanged.
                    presence.setPresence(code, presence.getStatusMessage(), presence.getLocation());
                    finish();
                }
            });
            layout.addView(row);
        }
        messageView = new TextView(this);
        messageView.setHint(R.string.personal_message);
        // The hint shows while no message is set.
        messageView.setText(presence.getStatusMessage());
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent edit = new Intent(PresenceEditActivity.this, EditIMMessageActivity.class);
                // The editor opens with the current message filled in.
                edit.putExtra("extra_im_status", presence.getStatusMessage());
                startActivityForResult(edit, EDIT_MESSAGE);
            }
        });
        layout.addView(messageView);
        setContentView(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled edit or a different request leaves the message as it is.
        if (requestCode == EDIT_MESSAGE && resultCode == RESULT_OK) {
            String message = data.getStringExtra("extra_im_status");
            // Keeps the current status and location, changing only the message.
            presence.setPresence(presence.getStatus(), message, presence.getLocation());
            messageView.setText(message);
        }
    }
}
