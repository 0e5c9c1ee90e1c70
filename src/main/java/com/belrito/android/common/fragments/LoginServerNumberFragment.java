/*
 * Lets the user pick a login region or enter a server address, XSI actions path, phone number and
 * email, then saves them through SessionUtils and tells the hosting activity whether the settings
 * changed. onViewCreated fills the fields from the saved session and the region list from
 * LoginMenu, hides fields the setup checks say are not needed, and attaches watchers that flag
 * changes and re-evaluate the continue button. The chosen LoginMenuItem reaches the click handler
 * as the tag of the server address field, and it decides whether typed or built-in values are
 * saved. The hosting activity must implement OnServerChangedListener, because the click handler
 * casts it without checking.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapters.RegionAdapter;
import com.belrito.android.common.invite.LoginMenuItem;
import com.belrito.android.common.util.LoginMenu;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.XsiClient;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

import java.util.List;

public class LoginServerNumberFragment extends Fragment
{
    private static final String TAG = LoginServerNumberFragment.class.getSimpleName();

    private EditText serverAddressEdit;
    private EditText phoneNumberEdit;
    private EditText emailEdit;
    private Button continueButton;
    /**
     * Set to true by the server and email watchers when a field differs from the saved value and
     * never reset in this class, so the flag stays true even if the original text is typed back;
     * it is passed to onServerChanged on continue.
     */
    private boolean settingsChanged;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.login_server_number_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Computed once to decide which fields are shown; updateContinueButton repeats the same
        // checks on each call.
        final boolean phoneLess = !LoginSetupChecks.hasPhoneNumber(getActivity());
        final boolean noEmail = !LoginSetupChecks.hasEmail(getActivity());

        Spinner regionSelector = (Spinner) view.findViewById(R.id.region_selector);
        final List<LoginMenuItem> loginMenuItems = LoginMenu.getMenuItems();

        final RegionAdapter loginInfoAdapter = new RegionAdapter(getActivity(), loginMenuItems);

        regionSelector.setAdapter(loginInfoAdapter);

        final String url = SessionUtils.getServerUrl();
        final String xsiPath = SessionUtils.getXsiPath();

        // Built from the saved URL and path only to find the matching region in the adapter when
        // the spinner is shown.
        LoginMenuItem info = new LoginMenuItem();
        info.setHostname(url);
        info.setXsiActions(xsiPath);

        serverAddressEdit = (EditText) view.findViewById(R.id.login_server_address);
        final EditText xsiPathEdit =
                (EditText) view.findViewById(R.id.login_xsi_actions_path);

        phoneNumberEdit = (EditText) view.findViewById(R.id.login_phone_number);
        emailEdit = (EditText) view.findViewById(R.id.login_enterprise_email);
        continueButton = (Button) view.findViewById(R.id.login_continue);
        final TextView tooltip = (TextView) view.findViewById(R.id.login_enter_number_tooltip);

        regionSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Storing the chosen item as the tag lets the continue handler know which region
                // is active and whether its values may be edited.
                LoginMenuItem loginInfo = loginInfoAdapter.getRegion(i);
                serverAddressEdit.setTag(loginInfo);
                serverAddressEdit.setText(loginInfo.getHostname());
                xsiPathEdit.setText(loginInfo.getXsiActions());

                if (loginInfo.isEditable())
                {
                    serverAddressEdit.setVisibility(View.VISIBLE);
                    xsiPathEdit.setVisibility(View.VISIBLE);
                }
                else
                {
                    serverAddressEdit.setVisibility(View.GONE);
                    xsiPathEdit.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
                // Do nothing
            }
        });

        // With several regions the spinner selects the saved one; with exactly one the spinner is
        // hidden and that item's values and tag are applied directly.
        if (loginMenuItems.size() > 1)
        {
            regionSelector.setVisibility(View.VISIBLE);
            // A negative position from getPosition is clamped to 0, so an unmatched saved entry
            // selects the first region.
            regionSelector.setSelection(Math.max(0, loginInfoAdapter.getPosition(info)));
        }
        else if(loginMenuItems.size() == 1)
        {
            regionSelector.setVisibility(View.GONE);
            LoginMenuItem loginInfo = loginMenuItems.get(0);
            serverAddressEdit.setTag(loginInfo);
            serverAddressEdit.setText(loginInfo.getHostname());
            xsiPathEdit.setText(loginInfo.getXsiActions());
        }

        // Fields stay hidden only for a single non-editable region; otherwise the address is shown
        // and a non-empty saved URL replaces what the region supplied, together with the saved XSI
        // path.
        if (loginMenuItems.size() == 1 && !loginMenuItems.get(0).isEditable())
        {
            serverAddressEdit.setVisibility(View.GONE);
            xsiPathEdit.setVisibility(View.GONE);
        }
        else
        {
            serverAddressEdit.setVisibility(View.VISIBLE);
            final String serverUrl = SessionUtils.getServerUrl();
            if(!TextUtils.isEmpty(serverUrl))
            {
                serverAddressEdit.setText(serverUrl);
                xsiPathEdit.setText(xsiPath);
            }

            // Attached after the prefill, so filling the field does not flag a change; later edits
            // are compared case-insensitively with the URL saved at view creation, so changing
            // only letter case leaves settingsChanged false.
            serverAddressEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    if (!serverUrl.equalsIgnoreCase(serverAddressEdit.getText().toString()))
                    {
                        settingsChanged = true;
                    }

                    updateContinueButton();
                }
            });
        }

        if (phoneLess)
        {
            phoneNumberEdit.setVisibility(View.GONE);
            tooltip.setVisibility(View.GONE);
        }
        else
        {
            final String phoneNumber = SessionUtils.getPhoneNumber();

            phoneNumberEdit.setText(phoneNumber);

            phoneNumberEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {
                    // The tooltip is a hint shown only while the phone field is empty.
                    if (charSequence.length() != 0)
                    {
                        tooltip.setVisibility(View.GONE);
                    }
                    else
                    {
                        tooltip.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    updateContinueButton();
                }
            });

            // The watcher was attached after setText, so the tooltip's first state has to be set
            // here from the saved number.
            if (TextUtils.isEmpty(phoneNumber))
            {
                tooltip.setVisibility(View.VISIBLE);
            }
            else
            {
                tooltip.setVisibility(View.GONE);
            }
        }

        if (noEmail)
        {
            emailEdit.setVisibility(View.GONE);
        }
        else
        {
            final String email = SessionUtils.getEmail();

            emailEdit.setText(email);

            emailEdit.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
                {

                }

                @Override
                public void afterTextChanged(Editable editable)
                {
                    // Unlike the server watcher, this reads the saved email on every change
                    // instead of a value captured at creation.
                    if (!SessionUtils.getEmail().equalsIgnoreCase(emailEdit.getText().toString()))
                    {
                        settingsChanged = true;
                    }

                    updateContinueButton();
                }
            });
        }

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // For a non-editable region its own hostname and path are used and any typed text
                // is ignored.
                LoginMenuItem info = (LoginMenuItem) serverAddressEdit.getTag();

                String serverUrl = info.getHostname();
                String xsiPath = info.getXsiActions();

                if (info.isEditable())
                {
                    serverUrl = serverAddressEdit.getText().toString();
                    xsiPath = xsiPathEdit.getText().toString();
                }

                // Only the URL is trimmed before validation; if XsiClient rejects it a short toast
                // is shown and nothing is saved or reported.
                serverUrl = serverUrl.trim();

                if (!XsiClient.isValidUrl(serverUrl))
                {
                    Toast.makeText(getActivity(), R.string.invalidcontactname, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // Every value is stored before applyLoginSetup runs and the activity is
                    // notified.
                    SessionUtils.setServerUrl(serverUrl);
                    SessionUtils.setXsiPath(xsiPath);
                    SessionUtils.setRegionName(info.getRegionName());
                    SessionUtils.setPhoneNumber(phoneNumberEdit.getText().toString().trim());
                    SessionUtils.setEmail(emailEdit.getText().toString().trim());

                    LoginSetupChecks.applyLoginSetup(getActivity(), continueButton);

                    Activity activity = getActivity();

                    Logger.logDebug(TAG, "Calling onServerChanged(" + settingsChanged + ")");
                    ((OnServerChangedListener) activity).onServerChanged(settingsChanged);
                }
            }
        });

        // Run once after all watchers are attached so the button starts in the state that matches
        // the prefilled fields.
        updateContinueButton();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        LoginMenu.refreshUserDefinedEntry();
    }

    private void updateContinueButton()
    {
        final boolean phoneLess = !LoginSetupChecks.hasPhoneNumber(getActivity());
        final boolean noEmail = !LoginSetupChecks.hasEmail(getActivity());

        // Each required field must be non-empty, and the server address always must be. For
        // example, with the phone required and set to "555", email not required and an empty
        // address, the result is false. The email is trimmed before the check but the phone and
        // address are not, so a phone of only spaces counts as filled.
        final boolean enabled =
                (phoneLess || !TextUtils.isEmpty(phoneNumberEdit.getText().toString())) &&
                        (noEmail || !TextUtils.isEmpty(emailEdit.getText().toString().trim())) &&
                        !TextUtils.isEmpty(serverAddressEdit.getText().toString());

        continueButton.setEnabled(enabled);
    }

    /**
     * Implemented by the hosting activity; changed is true once any server or email edit differed
     * from the saved value.
     */
    public interface OnServerChangedListener
    {
        void onServerChanged(boolean changed);
    }
}
