/*
 * Binds six checkboxes to MobilityData fields. onCreate wires each box to save and calls
 * request(null) for the first read. save clones the current data, overwrites the six fields with
 * the box states and passes the copy to request. request writes and then reads on a worker thread,
 * and show copies the result onto the boxes on the UI thread.
 */
package com.welmelin.android.common.ui.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.belrito.android.common.activity.RequireSessionActivity;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.MobilityData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ErrorDialogs;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Session-gated screen whose content is defined entirely by the mobility settings layout: the
 * mobility service's switches, read from the server and each change saved there at once (and read
 * back). The call settings list reloads the mobility state when it resumes.
 */
public class MobilitySettingsActivity extends RequireSessionActivity
{
    /**
     * The order matters: checked(i) in save and the values array in show both index into this
     * array, so each index must map to the same field in both places.
     */
    private static final int[] BOXES = {R.id.mobility_active, R.id.mobility_click_to_dial, R.id.mobility_group_paging,
            R.id.mobility_diversion_inhibitor, R.id.mobility_answer_confirmation, R.id.mobility_call_control};

    /**
     * Written by the worker thread and read by save and show on the UI thread; it is null until
     * the first successful read.
     */
    private MobilityData data;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.prepareActivity(this);
        setContentView(R.layout.mobility_settings_layout);
        for (int id : BOXES)
        {
            findViewById(id).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    save();
                }
            });
        }
        request(null);
    }

    private boolean checked(int index)
    {
        return ((CheckBox) findViewById(BOXES[index])).isChecked();
    }

    /** The switches as shown go to a copy of the data, which is saved. */
    void save()
    {
        MobilityData changed;
        try
        {
            // Works on a clone so the shown data stays unchanged if the save fails; data is
            // replaced only by the read-back.
            changed = (MobilityData) data.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new IllegalStateException(e);
        }
        changed.setActive(checked(0));
        changed.setAlertClickToDial(checked(1));
        changed.setAlertGroupPaging(checked(2));
        changed.setUseDiversionInhibitor(checked(3));
        changed.setAnswerConfirmation(checked(4));
        changed.setCallControl(checked(5));
        request(changed);
    }

    /** Saves the data when given, then reads the service and shows it; a failure shows the last data. */
    private void request(final MobilityData changed)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                XsiClient client = ClientCommonApplication.getInstance().getXsiClient();
                // The version flag is passed to both the write and the read.
                boolean aboveR20 = CallSettings.getInstance().isBroadWorksVersionAbove20();
                try
                {
                    if (changed != null)
                    {
                        client.setMobilityData(changed, aboveR20);
                    }
                    // Reads back even after a write, so the boxes show what the server actually
                    // stored.
                    data = client.getMobilityData(aboveR20);
                    CallSettings.getInstance().setMobilityData(data);
                }
                catch (XsiException e)
                {
                    ErrorDialogs.show(MobilitySettingsActivity.this, e);
                }
                // Runs after errors too. show then redraws the previous data, which puts a refused
                // change back on screen.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        show();
                    }
                });
            }
        }).start();
    }

    private void show()
    {
        // Before the first successful read there is nothing to show, and the boxes keep the state
        // the layout gives them.
        if (data == null)
        {
            return;
        }
        boolean[] values = {data.isActive(), data.isAlertClickToDial(), data.isAlertGroupPaging(),
                data.usesDiversionInhibitor(), data.hasAnswerConfirmation(), data.hasCallControl()};
        for (int i = 0; i < BOXES.length; i++)
        {
            CheckBox box = (CheckBox) findViewById(BOXES[i]);
            box.setChecked(values[i]);
            // Each box is explicitly enabled whenever data has been shown.
            box.setEnabled(true);
        }
    }
}
