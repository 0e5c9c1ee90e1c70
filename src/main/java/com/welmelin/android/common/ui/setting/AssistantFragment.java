/*
 * Shows the personal assistant settings as a form, fills it from PersonalAssistantManager after a
 * background refresh, and on save sends the form back on a background thread, then finishes the
 * activity. The until value lives in the UntilSettings singleton rather than in a view: show
 * writes it, UntilFragment changes it, and showUntil reads it to draw the label. The until page is
 * added over the form in the same frame and pushed on the child back stack. A back-stack listener
 * hides the form while any page is open and redraws the label on every change.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.invite.PersonalAssistantManager;
import com.belrito.android.common.invite.UntilSettings;
import com.belrito.android.xsilibrary.core.PersonalAssistantSettings;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.smartucone.android.R;
import com.welmelin.android.common.helpers.ErrorDialogs;

import java.text.ParseException;
import java.util.Arrays;

/**
 * Personal assistant screen: presence, until when (the UntilFragment page, kept in UntilSettings),
 * transfer to an attendant and ring splash, read from and saved to the server's service. Its pages
 * live in the child fragment manager, whose back stack the hosting activity pops.
 */
public class AssistantFragment extends Fragment
{
    /**
     * Id of the frame that holds both the form and the pages added over it; child transactions
     * find their container by this id.
     */
    private static final int CONTAINER_ID = 0x0A2A551;

    /**
     * Created on the UI thread, so its posts run there; worker threads use it to hand results
     * back.
     */
    private final Handler handler = new Handler();
    private View form;
    private Spinner presence;
    private TextView until;
    private CheckBox attendant;
    private EditText attendantNumber;
    private CheckBox ringSplash;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(CONTAINER_ID);
        // Inflated with the frame as parent to get its layout params, then added by hand as the
        // frame's first child.
        form = inflater.inflate(R.layout.assistant_fragment_layout, frame, false);
        frame.addView(form);
        return frame;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        presence = (Spinner) view.findViewById(R.id.assistant_presence);
        until = (TextView) view.findViewById(R.id.assistant_until);
        attendant = (CheckBox) view.findViewById(R.id.assistant_attendant);
        attendantNumber = (EditText) view.findViewById(R.id.assistant_attendant_number);
        ringSplash = (CheckBox) view.findViewById(R.id.assistant_ring_splash);
        until.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushed on the child back stack, so popping it returns to the form.
                getChildFragmentManager().beginTransaction().add(CONTAINER_ID, new UntilFragment())
                        .addToBackStack(null).commit();
            }
        });
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // A count of 0 means no page is open and the form shows. After the until page is
                // pushed the count is 1 and the form is hidden.
                form.setVisibility(getChildFragmentManager().getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
                // The page may have changed UntilSettings, so the label is redrawn.
                showUntil();
            }
        });
        view.findViewById(R.id.assistant_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // Draws the label from what UntilSettings holds before the server answers.
        showUntil();
        new Thread() {
            @Override
            public void run() {
                // The refresh blocks, so it runs off the UI thread; show is posted back to it.
                PersonalAssistantManager.getInstance().refresh();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(PersonalAssistantManager.getInstance().getData());
                    }
                });
            }
        }.start();
    }

    private void show(PersonalAssistantSettings data)
    {
        // With no data, or with the view already gone, the form is left as it is.
        if (data == null || getView() == null)
        {
            return;
        }
        // The presence is matched against the spinner's string array; an unknown value gives -1,
        // which max turns into the first item.
        int index = Arrays.asList(getResources().getStringArray(R.array.services_presences)).indexOf(data.getPresence());
        presence.setSelection(Math.max(index, 0));
        // Until is on only when the server enables expiry and also gives a time; a missing time is
        // stored as an empty string.
        UntilSettings.getInstance().setUntilEnabled(data.getExpirationTimeEnabled() && data.getTime() != null);
        UntilSettings.getInstance().setUntilDate(data.getTime() != null ? data.getTime() : "");
        attendant.setChecked(data.getTransferToAttendantEnabled());
        attendantNumber.setText(data.getNumber());
        ringSplash.setChecked(data.getRingSplashEnabled());
        showUntil();
    }

    private void showUntil()
    {
        String limit = getString(R.string.forever);
        UntilSettings settings = UntilSettings.getInstance();
        if (settings.isUntilEnabled())
        {
            try
            {
                // A date that does not parse is shown as its raw text.
                limit = UntilFragment.formatUntil(UntilSettings.parseDate(settings.getUntilDate()), getActivity());
            }
            catch (ParseException e)
            {
                limit = settings.getUntilDate();
            }
        }
        // With until off, the label is the until text, then ": ", then the forever text.
        until.setText(getString(R.string.until) + ": " + limit);
    }

    private void save()
    {
        final PersonalAssistantSettings data = new PersonalAssistantSettings();
        // The selected spinner string comes from the same array that show matches against.
        data.setPresence((String) presence.getSelectedItem());
        data.setExpirationTimeEnabled(UntilSettings.getInstance().isUntilEnabled());
        // The time is sent as stored even when until is off; the enabled flag tells the two cases
        // apart.
        data.setTime(UntilSettings.getInstance().getUntilDate());
        data.setTransferToAttendantEnabled(attendant.isChecked());
        data.setNumber(attendantNumber.getText().toString());
        data.setRingSplashEnabled(ringSplash.isChecked());
        final Activity activity = getActivity();
        new Thread() {
            @Override
            public void run() {
                try
                {
                    // If save throws, the activity stays open and the error dialog is shown.
                    PersonalAssistantManager.getInstance().save(data);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Finishes the activity captured before the thread started, not
                            // whatever getActivity returns later.
                            activity.finish();
                        }
                    });
                }
                catch (XsiException e)
                {
                    ErrorDialogs.show(activity, e);
                }
            }
        }.start();
    }
}
