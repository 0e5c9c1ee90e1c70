/*
 * Loads the simultaneous-ring settings once when the screen is created, lets the user edit them in
 * memory, and writes them back on save. Both server calls run on a new thread. Their results reach
 * the UI thread through the shared handler: a load replaces the settings object and fills the
 * views, and a successful save finishes the screen. The item list lives inside the settings field;
 * the add and remove buttons change it and then rebuild every row with showLocations. The two
 * checkboxes reach the settings only when save is pressed.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.belrito.android.xsilibrary.core.SimRingItem;
import com.belrito.android.xsilibrary.core.SimRingSettings;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.smartucone.android.R;
import com.welmelin.android.common.helpers.ErrorDialogs;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Session-gated screen for the simultaneous ring service: on or off, not while on a call, and the
 * numbers that ring too (each with answer confirmation); read from the server, saved to it.
 */
public class SimRingActivity extends RequireSessionActivity
{
    /**
     * Activities are constructed on the main thread, so this handler runs its posted runnables on
     * the main looper, where views may be touched.
     */
    private final Handler handler = new Handler();
    private SimRingSettings settings = new SimRingSettings();
    private CheckBox active;
    private CheckBox doNotRing;
    private LinearLayout locations;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.simring_activity_layout);
        active = (CheckBox) findViewById(R.id.simring_active);
        doNotRing = (CheckBox) findViewById(R.id.simring_do_not_ring);
        locations = (LinearLayout) findViewById(R.id.simring_locations);
        // Gives the placeholder settings an empty list, so the add button and showLocations work
        // before the server read replaces this object.
        settings.setSimRingItems(new ArrayList<SimRingItem>());
        findViewById(R.id.simring_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText address = (EditText) findViewById(R.id.simring_new_address);
                // Empty input adds nothing; the text is stored trimmed, so " 1234 " becomes
                // "1234".
                if (!TextUtils.isEmpty(address.getText())) {
                    SimRingItem item = new SimRingItem();
                    item.setAddress(address.getText().toString().trim());
                    settings.getSimRingItems().add(item);
                    // Clears the field and redraws all rows, so the new entry shows at the end of
                    // the list.
                    address.setText("");
                    showLocations();
                }
            }
        });
        findViewById(R.id.simring_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checkbox states are copied into the settings only here, just before the write;
                // item edits were already made in place on the list.
                settings.setEnabled(active.isChecked());
                settings.setDoNotRing(doNotRing.isChecked());
                request(true);
            }
        });
        // Reads the current settings from the server as soon as the screen opens.
        request(false);
    }

    /** Saves the settings (then closes) or reads them, off the UI thread. */
    private void request(final boolean save)
    {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (save) {
                        ClientCommonApplication.getInstance().getXsiClient().setSimRingSettings(settings);
                    } else {
                        // The read result is handed to the UI thread, where it replaces the
                        // settings field and fills the views; the return skips the finish that is
                        // posted after a save.
                        final SimRingSettings read = ClientCommonApplication.getInstance().getXsiClient().getSimRingSettings();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                settings = read;
                                active.setChecked(read.getEnabled());
                                doNotRing.setChecked(read.getDoNotRing());
                                showLocations();
                            }
                        });
                        return;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                } catch (XsiException e) {
                    // A failed read or write shows an error dialog, and the screen stays open.
                    ErrorDialogs.show(SimRingActivity.this, e);
                }
            }
        }.start();
    }

    private void showLocations()
    {
        // Rebuilds every row from scratch, so it has to run after each change to the item list.
        locations.removeAllViews();
        for (final SimRingItem item : settings.getSimRingItems()) {
            LinearLayout row = new LinearLayout(this);
            TextView address = new TextView(this);
            address.setText(item.getAddress());
            // Zero width with weight 1 lets the address take whatever space the checkbox and
            // button leave.
            row.addView(address, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            CheckBox confirmation = new CheckBox(this);
            confirmation.setText(R.string.services_answer_confirmation);
            confirmation.setChecked(item.getAnswerConfirmationRequired());
            confirmation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // Writes straight into the item, so the next save keeps the change without a
                    // redraw.
                    item.setAnswerConfirmationRequired(checked);
                }
            });
            row.addView(confirmation);
            Button remove = new Button(this);
            remove.setText(R.string.remove);
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes this exact item object from the list and redraws the rows.
                    settings.getSimRingItems().remove(item);
                    showLocations();
                }
            });
            row.addView(remove);
            locations.addView(row);
        }
    }
}
