/*
 * Builds its screen in code: a scrolling vertical list with one check box per CallPreferences
 * flag, plus a button that opens EditLoginInfoActivity. Each box starts from its stored flag and
 * reports to this activity, its one change listener, which tells the boxes apart by identity. The
 * listener stores the new value and, for every flag but call quality, applies it at once to
 * Logger, the chat client config or CrashHandler.
 */
package com.welmelin.android.common.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.belrito.android.common.settings.CallPreferences;
import com.belrito.android.log.CrashHandler;
import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.iq.ClientInfo;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * App preferences: the logging, packet logging (the chat session's config) and crash report flags
 * of CallPreferences, and the way to the login details.
 */
public class PreferencesActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Kept so onCheckedChanged can tell which box fired.
     */
    private CheckBox logging;
    private CheckBox logWriting;
    private CheckBox packetLogging;
    private CheckBox crashReporting;
    private CheckBox callQualityInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ClientCommonApplication.prepareActivity(this);
        setTitle(R.string.preferences);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        // The same padding goes on all four sides.
        int padding = getResources().getDimensionPixelOffset(R.dimen.viewOffsetMedium);
        list.setPadding(padding, padding, padding, padding);
        // Each box starts from its stored flag, so the screen opens showing the current values.
        logging = addCheckBox(list, R.string.a2_pref_logging, CallPreferences.isLoggingEnabled());
        logWriting = addCheckBox(list, R.string.a2_pref_log_writing, CallPreferences.isLogWritingEnabled());
        packetLogging = addCheckBox(list, R.string.a2_pref_packet_logging, CallPreferences.isPacketLoggingEnabled());
        crashReporting = addCheckBox(list, R.string.a2_pref_crash_reporting, CallPreferences.isCrashReportingEnabled());
        callQualityInfo = addCheckBox(list, R.string.a2_pref_call_quality_info, CallPreferences.isCallQualityInfoEnabled());

        Button editLoginInfo = new Button(this);
        editLoginInfo.setText(R.string.edit_login_info);
        editLoginInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(PreferencesActivity.this, EditLoginInfoActivity.class));
            }
        });
        list.addView(editLoginInfo);

        // The scroll view keeps every box and the button reachable when they do not fit on screen.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private CheckBox addCheckBox(LinearLayout parent, int textRes, boolean checked)
    {
        CheckBox box = new CheckBox(this);
        box.setText(textRes);
        box.setChecked(checked);
        // The listener is set after setChecked, so the initial value does not trigger a store.
        box.setOnCheckedChangeListener(this);
        parent.addView(box);
        return box;
    }

    /**
     * Stores the flag and applies the logging and crash ones at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton box, boolean checked)
    {
        // Boxes are compared by reference to the fields.
        if (box == logging)
        {
            CallPreferences.setLoggingEnabled(checked);
            if (checked)
            {
                // Debug logging is switched in the running process, not only stored.
                Logger.enableDebug();
            }
            else
            {
                Logger.disableDebug();
            }
        }
        else if (box == logWriting)
        {
            CallPreferences.setLogWritingEnabled(checked);
            if (checked)
            {
                Logger.enableFileLogging();
            }
            else
            {
                Logger.disableFileLogging();
            }
        }
        else if (box == packetLogging)
        {
            CallPreferences.setPacketLoggingEnabled(checked);
            // Also applied to the current client config, not only stored.
            ClientInfo.getInstance(this).getConfig().setLogPackets(checked);
        }
        else if (box == crashReporting)
        {
            CallPreferences.setCrashReportingEnabled(checked);
            // The crash handler's save-to-file setting follows the flag.
            CrashHandler.getInstance().setSaveToFile(checked);
        }
        else if (box == callQualityInfo)
        {
            // This flag is only stored; nothing is applied here.
            CallPreferences.setCallQualityInfoEnabled(checked);
        }
    }
}
