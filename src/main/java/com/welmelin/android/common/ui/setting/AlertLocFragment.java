/*
 * Edits one location as preferences. On the save item it builds an AnywhereLocation from the
 * stored preference values and sends it to the server on a new thread. Without an alertloc_tn
 * argument the location is added. With one, the location kept under that original number is
 * updated, so the number itself can be changed. A blank number is rejected with a missing-number
 * dialog before any request. On success the host activity finishes on the UI thread; on failure
 * the error dialog is shown and the editor stays open.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ErrorDialogs;
import com.smartucone.android.R;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Editor of one Anywhere location. Its preferences are the alertloc_ keys that
 * BroadWorksAnywhereFragment fills (or clears, to add a location). Save adds the location, or with
 * the "alertloc_tn" argument changes the location of that number, then closes the editor.
 */
public class AlertLocFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.alertloc_preferences);
        setHasOptionsMenu(true);
        // Copies each new text into the summary so the row shows its current value; returning true
        // lets the change be stored.
        Preference.OnPreferenceChangeListener showValue = new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value)
            {
                preference.setSummary((String) value);
                return true;
            }
        };
        // Only these two text preferences display their values, and their summaries start from the
        // stored text.
        for (String key : new String[] {"alertloc_tn", "alertloc_description"})
        {
            EditTextPreference preference = (EditTextPreference) findPreference(key);
            preference.setSummary(preference.getText());
            preference.setOnPreferenceChangeListener(showValue);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.alertloc, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.alertloc_save)
        {
            return super.onOptionsItemSelected(item);
        }
        final Activity activity = getActivity();
        // Reads the stored values rather than the widgets; because the change listener returns
        // true, edits are already stored by now.
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        final AnywhereLocation location = new AnywhereLocation();
        location.setTelephoneNumber(prefs.getString("alertloc_tn", null));
        location.setDescription(prefs.getString("alertloc_description", null));
        // Unset flags read as false.
        location.setActive(prefs.getBoolean("alertloc_active", false));
        location.setCallControl(prefs.getBoolean("alertloc_call_control", false));
        location.setUseDiversionInhibitor(prefs.getBoolean("alertloc_diversion_inhibitor", false));
        location.setAnswerConfirmation(prefs.getBoolean("alertloc_answer_confirmation", false));
        // The number is checked before the thread starts, so no request goes out without one.
        if (TextUtils.isEmpty(location.getTelephoneNumber()))
        {
            ErrorDialogs.show(activity, new MissingNumberException());
            return true;
        }
        // The argument keeps the number the location had when opened, which the update uses to
        // find it even after the text field has changed it.
        final String number = getArguments() == null ? null : getArguments().getString("alertloc_tn");
        // The server call blocks, so it runs off the UI thread while the menu handler returns at
        // once.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                XsiClient client = ClientCommonApplication.getInstance().getXsiClient();
                try
                {
                    if (number == null)
                    {
                        client.addLocation(location);
                    }
                    else
                    {
                        client.updateLocation(number, location);
                    }
                    // finish is posted back because it must run on the UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            activity.finish();
                        }
                    });
                }
                catch (XsiException e)
                {
                    // ErrorDialogs posts to the UI thread itself, so it is called straight from
                    // this worker thread.
                    ErrorDialogs.show(activity, e);
                }
            }
        }).start();
        return true;
    }
}
