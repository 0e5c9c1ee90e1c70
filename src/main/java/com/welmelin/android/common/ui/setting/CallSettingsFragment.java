/*
 * Shows a list of call settings, loads their state from the server on worker threads and lets the
 * user change each one through a dialog or a separate screen. onViewCreated creates the handler
 * and client, fetches the settings data, then starts one worker per feature; each worker posts its
 * result back to the main thread, which updates the shared settingsData and rebuilds the list
 * through refreshSettingsList. Edits either save to the server and read the value back, or write
 * local settings at once. A pending-load counter hides the progress spinner once the counted loads
 * finish, and activeDialog keeps most dialogs from stacking.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.fragments.UiThreadFragment;
import com.belrito.android.common.invite.LicenseManager;
import com.belrito.android.common.invite.PersonalAssistantManager;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.log.AccessibilityHelper;
import com.belrito.android.log.Logger;
import com.belrito.android.util.StringUtils;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileIdentity;
import com.belrito.android.xsilibrary.core.UserServiceData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ErrorDialogs;
import com.welmelin.android.common.util.LoginSetupChecks;
import com.smartucone.android.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.common.application.ClientCommonApplication;

/**
 * handler, service and settingsData are set up in onViewCreated, so every loader and dialog here
 * assumes that method has already run.
 */
public class CallSettingsFragment extends UiThreadFragment {

    /**
     * The tag is taken from CallSettingsActivity rather than from this fragment, so log lines from
     * both share one tag.
     */
    final String logTag;
    /**
     * Choices for the no-answer ring count spinner. Spinner position p stands for p + 2 rings; for
     * example, position 0 is 2 rings and position 18 is 20.
     */
    private static final Integer[] ringCountOptions = { 2, 3, 4, 5, 6, 7, 8, 9, 10,
            11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
    /**
     * Created in onViewCreated on the main thread, so runnables posted from worker threads run on
     * the main looper, where views and settingsData are touched.
     */
    Handler handler;
    private ListView settingsList;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    XsiClient service;
    /**
     * Feature flags and data keyed by server feature id. It starts as an empty object in
     * onViewCreated, is replaced by the fetched result, and the per-feature loaders then update
     * single features in it.
     */
    CallSettingsData settingsData;
    LinearLayout errorLayout;
    /**
     * The most recently shown dialog. Several show methods return early while it is still showing;
     * the VoIP, persona, mobility and phone-number-not-set dialogs replace it without that check.
     */
    CustomAlertDialog activeDialog;
    ProgressDialog progressDialog;
    CallSettings callSettings;
    ClientCommonApplication app;
    /**
     * Counts feature loads still running in the current fetchAllFeatureStates pass. It is set by
     * startLoading, and each loader lowers it through finishLoading until the spinner is hidden.
     */
    private volatile int pendingLoads;
    /**
     * Title resources indexed by feature index. The index constants below and featureIds must keep
     * this same order, because the adapter looks up titles with featureTitleIds[featureIndex].
     */
    private static final int[] featureTitleIds = {
        R.string.callsettings_dnd,
        R.string.callsettings_call_forward_always,
        R.string.callsettings_call_forward_busy,
        R.string.callsettings_call_forward_no_answer,
        R.string.callsettings_call_forward_unreachable,
        R.string.callsettings_remote_office,
        R.string.callsettings_hide_number,
        R.string.callsettings_broadworks_anywhere,
        R.string.mobility_enabled,
        R.string.callsettings_broadworks_dialing_service,
        R.string.callsettings_voip_calls,
        R.string.callsettings_sim_ringing,
        R.string.callsettings_call_waiting,
        R.string.callsettings_this_phone_number,
        R.string.my_room,
        R.string.callsettings_voice_managment,
        R.string.callsettings_support_third_party_voice_mail,
        R.string.personal_assitant,
        R.string.callsettings_dual_persona_dialog_title
    };
    /**
     * The feature indexes are positions in featureTitleIds and featureIds. They are also the
     * values stored in SettingEntry.featureIndex and returned as adapter item ids. The click
     * listener and switch statements compare against them, so they must stay compile-time
     * constants.
     */
    final int dndIndex = 0;
    final int callForwardAlwaysIndex = 1;
    final int callForwardBusyIndex = 2;
    final int callForwardNoAnswerIndex = 3;
    final int callForwardUnreachableIndex = 4;
    final int remoteOfficeIndex = 5;
    final int hideNumberIndex = 6;
    final int anywhereIndex = 7;
    final int mobilityIndex = 8;
    final int dialingServiceIndex = 9;
    final int voipIndex = 10;
    final int simRingingIndex = 11;
    final int callWaitingIndex = 12;
    final int thisPhoneNumberIndex = 13;
    final int myRoomIndex = 14;
    final int voiceManagementIndex = 15;
    final int thirdPartyVoiceMailIndex = 16;
    final int personalAssistantIndex = 17;
    final int dualPersonaIndex = 18;
    /**
     * Server feature id for each feature index, filled in by the constructor. Calls that read or
     * write settingsData translate through this array, while fetchAllFeatureStates and
     * startLoading use the raw ids directly.
     */
    final int[] featureIds;

    /**
     * One visible row: which feature it belongs to, the summary text under the title, and whether
     * the row can be clicked.
     */
    private static final class SettingEntry {
        public String text = null;
        public int featureIndex = 0;
        public boolean enabled = true;

        /**
         * Sets the feature index and summary in one call. The enabled flag is left at its current
         * value, which is true unless the caller changes it.
         */
        void update(final int aFeatureIndex, final String aText) {
            featureIndex = aFeatureIndex;
            text = aText;
        }
    }

    /**
     * Created on the first refreshSettingsList call that runs while an activity is attached. Later
     * calls replace its entries instead of creating a new adapter.
     */
    private SettingsAdapter adapter = null;

    /**
     * List adapter over SettingEntry rows. Each row's title comes from its feature index and its
     * summary from the entry text.
     */
    public static final class SettingsAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<SettingEntry> entries;
        private LayoutInflater inflater;

        /**
         * Keeps the given list itself rather than a copy. refreshSettingsList later assigns a new
         * list to entries and calls notifyDataSetChanged.
         */
        public SettingsAdapter(Context context, final ArrayList<SettingEntry> results) {
            this.context = context;
            entries = results;

            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            return entries.size();
        }

        @Override
        public final Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // Returns the feature index rather than the position. Rows are filtered by
            // configuration, so position 0 is not always do-not-disturb.
            return entries.get(position).featureIndex;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                // Inflated with no parent, so the preference layout's root layout params are not
                // resolved against the list.
                convertView = inflater.inflate(R.layout.preference, null);

                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final int childId = entries.get(position).featureIndex;
            // A featureIndex outside the featureTitleIds range would throw here; every entry is
            // built from one of the index constants.
            holder.title.setText(context.getString(featureTitleIds[childId]));
            final String data = entries.get(position).text;

            // TextUtils.isEmpty covers both null and "", so a null summary, such as the My Room
            // entry, hides the summary line instead of showing an empty one.
            if (TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }
            // Recycled views may carry the state of another row, so the enabled flag is set on
            // both branches.
            if (!entries.get(position).enabled) {
                convertView.setEnabled(false);
            } else {
                convertView.setEnabled(true);
            }
            return convertView;
        }

        /**
         * Caches the title and summary views of a recycled row.
         */
        static final class ViewHolder {
            TextView title;
            TextView summary;
        }
    }

    /**
     * featureIds maps each index to a server id. For example, call forward busy (index 2) maps to
     * 203, no answer (index 3) maps to 202, and both mobility (8) and dialing service (9) map to
     * 208.
     */
    public CallSettingsFragment() {
        logTag = Logger.getClassTag(CallSettingsActivity.class);
        callSettings = CallSettings.getInstance();
        pendingLoads = 0;
        // Server feature ids, indexed like featureTitleIds
        featureIds = new int[] {
            200, 201, 203, 202, 204, 205, 206, 207, 208, 208,
            302, 211, 212, 301, 303, 214, 215, 222, 403
        };
    }


    /**
     * Inflates the layout that onViewCreated then searches for the toolbar, progress spinner,
     * error layout and list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.callsettings_fragment_layout, container, false);
    }

    /**
     * app is used by refreshSettingsList and the dialogs for strings and settings, so it must be
     * set before onViewCreated triggers the first refresh.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = ClientCommonApplication.getInstance();
    }

    /**
     * Reloads personal assistant and mobility state each time the screen returns. For example,
     * after the personal assistant or mobility screen closes, the summary shows the new state.
     * false keeps this reload out of the pending-load count.
     */
    @Override
    public void onResume() {
        Logger.logTrace(logTag, "onResume()#started");
        super.onResume();
        ClientCommonApplication.getInstance().getUiStateTracker().onResumed(this);
        if (settingsData != null) {
            if (settingsData.isFeatureAvailable(222)) {
                loadPersonalAssistant(false);
            }
            if (settingsData.isFeatureAvailable(208)) {
                loadMobilityState();
            }
        }
        // The accessibility setup uses the toolbar title, so it is skipped when the layout has no
        // toolbar.
        if (toolbar != null) {
            AccessibilityHelper.setupAccessibility(getActivity(), getView(), toolbar.getTitle());
        }

        Logger.logTrace(logTag, "onResume()#finished");
    }

    /**
     * Builds the views, runs one refresh from local settings, then starts the server fetch.
     * handler and service are set here before any worker thread uses them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.call_settings_toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.pre_call_settings);
            toolbar.collapseActionView();
            ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }

        // Stays visible until finishLoading brings pendingLoads to zero or below.
        progressBar = (ProgressBar) view.findViewById(R.id.progress_spinner);
        progressBar.setVisibility(View.VISIBLE);
        errorLayout = (LinearLayout) view.findViewById(R.id.error_message);
        // Constructed on the main thread, so its looper is the main looper that all worker results
        // are posted to.
        handler = new Handler();
        // Placeholder so the first refreshSettingsList call, and any click before the fetch
        // returns, can query features without a null check.
        settingsData = new CallSettingsData();
        service = ClientCommonApplication.getInstance().getXsiClient();

        // Taken from the base fragment, which also supplies setListAdapter used later in
        // refreshSettingsList.
        settingsList = getListView();

        // Click handling dispatches on the row's feature index, not its position, because the rows
        // shown depend on configuration and server flags.
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
             @Override
            public void onItemClick(
                 final AdapterView<?> parent,
                 final View clickedView,
                 final int position,
                 final long id) {

                 // Translates the clicked position into a feature index through the adapter's
                 // current entries.
                 final int childPos = adapter.entries.get(position).featureIndex;

                 if (anywhereIndex == childPos) {
                     // Opens the anywhere screen only when the server reports that feature
                     // available.
                     if (settingsData.isFeatureAvailable(featureIds[childPos])) {
                         final Intent i = new Intent(getActivity(), BroadWorksAnywhereActivity.class);
                         startActivity(i);
                     }
                 } else if (mobilityIndex == childPos) {
                     // For mobility, a missing own number leads to the number prompt first.
                     // Otherwise the mobility screen opens if the row is enabled, or whenever the
                     // version-above-21 check is false.
                     if (settingsData.isFeatureAvailable(featureIds[childPos])) {
                         final String ownNumber = callSettings.getOwnPhoneNumber();
                         // TextUtils.isEmpty is true for null as well as "", so this branch is
                         // taken whenever the stored own number is null or empty.
                         if (callSettings.isBroadWorksVersionAbove21() && ownNumber == null ||
                                 TextUtils.isEmpty(ownNumber)) {
                             // false means that after a number is entered, the number dialog does
                             // not go on to the persona dialog.
                             showPhoneNumberNotSetDialog(false);
                         } else if (adapter.entries.get(position).enabled
                                 || ! callSettings.isBroadWorksVersionAbove21()) {
                             final Intent i = new Intent(getActivity(), MobilitySettingsActivity.class);
                             startActivity(i);
                         }
                     }
                 } else if (simRingingIndex == childPos) {
                     // Simultaneous ringing has its own screen, opened only when the server
                     // reports the feature available.
                     if (settingsData.isFeatureAvailable(featureIds[childPos])) {
                         final Intent i = new Intent(getActivity(), SimRingActivity.class);
                         startActivity(i);
                     }
                 } else if (myRoomIndex == childPos) {
                     // My Room opens without checking server availability; refreshSettingsList
                     // adds the row only when the configuration allows it.
                     final Intent intent = new Intent(getActivity(),
                             MyRoomCallBridgeCredentialsActivity.class);
                     startActivity(intent);
                 } else if (dialingServiceIndex == childPos
                         && ClientCommonApplication.getInstance().getAppSettings().isDefaultCallTypeShown()) {
                     // Dialing service opens the outgoing-call-type dialog after the service info
                     // is reloaded.
                     reloadMobilitySettings();
                 } else if (callWaitingIndex == childPos) {
                     // Call waiting has its own on/off dialog instead of the generic feature
                     // dialog.
                     showCallWaitingDialog();
                 } else if (thisPhoneNumberIndex == childPos) {
                     // Lets the user edit the own number directly, without chaining to the persona
                     // dialog.
                     showOwnPhoneNumberDialog(false);
                 } else if (voipIndex == childPos) {
                     // The VoIP row writes a local session setting only and makes no server call.
                     showVoipOverCellularDialog();
                 } else if (dualPersonaIndex == childPos) {
                     // Persona choice needs the own number. Without it, the not-set dialog appears
                     // and passes true so that the persona dialog follows once a number is saved.
                     final String ownNumber = callSettings.getOwnPhoneNumber();
                     if (TextUtils.isEmpty(ownNumber)) {
                         showPhoneNumberNotSetDialog(true);
                     } else {
                         showPersonaDialog();
                     }
                 } else if (personalAssistantIndex == childPos) {
                     // The personal assistant screen opens regardless of server availability; when
                     // it closes, onResume reloads that feature's state.
                     final Intent myIntent = new Intent(
                             getActivity(),
                             PersonalAssistantActivity.class);
                     startActivity(myIntent);
                 } else if (settingsData.isFeatureAvailable(featureIds[childPos])) {
                     showFeatureDialog(childPos);
                 }
             }
         });
        // Shows rows from local configuration right away, using the placeholder settingsData,
        // before any server answer arrives.
        refreshSettingsList();

        // The network calls run off the main thread; the view updates are posted back through
        // handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallSettingsData result = null;
                try {
                    // If this throws, result stays null and settingsData keeps the placeholder, so
                    // the error layout is shown below.
                    result = service.fetchCallSettings();
                    settingsData = result;
                    // Also stores the fetched data in the session for use outside this fragment.
                    SessionUtils.setCallSettingsData(settingsData);
                    // The server release decides the mobility, persona and identity paths.
                    if (!callSettings.hasBroadworksVersion()) {
                        // The server version is fetched only once per CallSettings instance and
                        // reused after that.
                        callSettings.setBroadWorksVersion(service.fetchBroadWorksVersion());
                    }
                } catch (final XsiException e1) {
                    // The error is shown only while the fragment still has an activity, because
                    // the fetch may finish after the user has left.
                    final android.app.Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        ErrorDialogs.show(activity, e1);
                    }
                }
                // A final copy is needed so the posted runnable can read the result.
                final CallSettingsData finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult == null) {
                            // A failed fetch shows the error layout but still refreshes the list
                            // and runs the per-feature loads.
                            errorLayout.setVisibility(View.VISIBLE);
                        } else {
                            errorLayout.setVisibility(View.GONE);
                        }

                        refreshSettingsList();

                        // Started only after the initial fetch has settled, so its availability
                        // checks see the fetched data when there is any.
                        fetchAllFeatureStates();
                    }
                });
            }
        }).start();
    }

    /**
     * Finds the server-side mobile identity whose phone number matches activeNumber, using
     * StringUtils.arePhoneNumbersEqual. Returns "" when none matches, which resolveMobileIdentity
     * treats as not resolved. It may do network work and throws XsiException, so it is called only
     * from a worker thread.
     */
    private String findMobileIdentityUrl(String activeNumber) throws XsiException {
        for (final MobileIdentity mobileIdentity : service.getMobileIdentities()) {
            if (StringUtils.arePhoneNumbersEqual(mobileIdentity.getPhoneNumber(),
                    activeNumber)) {
                return mobileIdentity.getUrl();
            }
        }
        return "";
    }

    /**
     * Generic on/off dialog for the forwarding features, do-not-disturb, remote office and hide
     * number. Which controls are visible depends on the feature index.
     */
    private void showFeatureDialog(final int feature) {
        // Avoids opening a second dialog over one that is still showing, for example after a quick
        // double tap.
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }

        // Every feature that reaches this dialog stores CallForwardData. If its data has not been
        // fetched yet, getFeatureData gives null and no dialog opens.
        CallForwardData data = (CallForwardData)
                settingsData.getFeatureData(featureIds[feature]);

        if (data != null) {
            final android.app.Activity activity = getActivity();
            // Inflating and building the dialog need a live activity, so nothing is shown once the
            // fragment is detached.
            if (activity == null || isDetached()) {
                return;
            }
            final LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout layout = (LinearLayout) inflater.inflate(
                    R.layout.configuration_dialog, null);
            final EditText text = (EditText) layout.findViewById(R.id.configdialogedit);
            final CheckBox enabledBox = (CheckBox) layout
                    .findViewById(R.id.configchkboxenable);
            final CheckBox ringSplashBox = (CheckBox) layout
                    .findViewById(R.id.configchkboxringsplash);
            final Spinner ringCountSpinner = (Spinner) layout
                    .findViewById(R.id.number_of_rings_spinner);

            // Both checkboxes start from the last fetched state, even for features where ring
            // splash stays hidden.
            enabledBox.setChecked(data.isEnabled());
            ringSplashBox.setChecked(data.isRingSplash());

            switch (feature) {
            // Do-not-disturb has no number field; it offers only the enabled and ring-splash
            // boxes.
            case dndIndex:
                text.setVisibility(View.GONE);
                ringSplashBox.setVisibility(View.VISIBLE);
                break;
            // Forward always shows ring splash as well as the target number.
            case callForwardAlwaysIndex:
                ringSplashBox.setVisibility(View.VISIBLE);
                text.setText(data.getNumber());
                break;
            // No answer shows the ring count spinner, then falls through into the busy case, which
            // fills in the number.
            case callForwardNoAnswerIndex:
                layout.findViewById(R.id.number_of_rings_layout).setVisibility(View.VISIBLE);
                ringCountSpinner.setAdapter(
                        new ArrayAdapter<Integer>(activity,
                        android.R.layout.simple_spinner_item, Arrays.asList(ringCountOptions)));
                // Converts a ring count into a spinner position. For example, 5 rings gives
                // position 3, and the OK handler's + 2 turns it back into 5.
                ringCountSpinner.setSelection(data.getRingCount() - 2);
            case callForwardBusyIndex:
                text.setText(data.getNumber());
                break;
            case callForwardUnreachableIndex:
                text.setText(data.getNumber());
                break;
            // Hide number is only an on/off flag, so the number field is hidden.
            case hideNumberIndex:
                text.setVisibility(View.GONE);
                break;
            case remoteOfficeIndex:
                // Remote office shows an explanation above the number field, then falls into the
                // empty default branch.
                final View descriptionView = layout.findViewById(R.id.description_view);
                descriptionView.setVisibility(View.VISIBLE);
                final TextView textView =
                        (TextView) descriptionView.findViewById(R.id.description_text_view);
                textView.setText(R.string.callsettings_remote_office_description);
                text.setText(data.getNumber());
            default:
                break;
            }

            final DialogInterface.OnClickListener okListener =
                    new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Builds the new values from the controls. The ring count is the spinner
                    // position + 2, matching ringCountOptions.
                    final CallForwardData dataSet = new CallForwardData(enabledBox.isChecked(),
                                text.getText().toString(),
                                ringSplashBox.isChecked(),
                                ringCountSpinner.getSelectedItemPosition() + 2);
                    // Do-not-disturb and hide number have no number, so an empty number is allowed
                    // only for those two.
                    final boolean featureHasNumber = feature != dndIndex
                            && feature != hideNumberIndex;

                    // Enabling any other feature with an empty number shows the missing-number
                    // error; nothing is saved and the handler does not dismiss the dialog.
                    if (dataSet.isEnabled() && TextUtils.isEmpty(dataSet.getNumber())
                            && featureHasNumber) {
                        ErrorDialogs.show(activity, new MissingNumberException());
                    } else {
                        // saveFeature writes to the server and reads the value back on a worker
                        // thread, so the dialog can close at once.
                        saveFeature(feature, dataSet);
                        dialog.dismiss();
                    }
                }
            };

            final CustomAlertDialog.AlertDialogBuilder builder =
                    new CustomAlertDialog.AlertDialogBuilder(activity);
            // The cancel button shares dismissListener with the other dialogs.
            builder.setCustomView(layout)
                .setTitleResId(featureTitleIds[feature])
                .setCancelable(true)
                .setPositiveButton(R.string.call_ok, okListener)
                .setNegativeButton(R.string.call_cancel, dismissListener);

            // Stored so the guard at the top of the dialog methods sees this dialog while it is
            // showing.
            activeDialog = builder.create();
            activeDialog.show();
        }
    }

    /**
     * Tells the user the own number is missing and offers to enter it. showPersonaAfter is passed
     * on unchanged to the number dialog.
     */
    private void showPhoneNumberNotSetDialog(final boolean showPersonaAfter) {
        final FragmentActivity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        final DialogInterface.OnClickListener enterNumberListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int i) {
                // This dialog is dismissed first because showOwnPhoneNumberDialog returns early
                // while activeDialog is still showing.
                dialogInterface.dismiss();
                showOwnPhoneNumberDialog(showPersonaAfter);
            }
        };
        final CustomAlertDialog.AlertDialogBuilder builder =
                new CustomAlertDialog.AlertDialogBuilder(activity);
        // Cancel or a touch outside closes the prompt without opening anything else.
        builder.setMessageResId(R.string.phone_number_not_set)
            .setPositiveButton(R.string.set_number, enterNumberListener)
            .setCancelable(true)
            .setCanceledOnTouchOutside()
            .setNegativeButton(R.string.call_cancel, dismissListener);
        // Replaces activeDialog without checking whether another dialog is showing.
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Shows the own phone number dialog. If showPersonaAfter is true, the
     * persona dialog may be shown after a number has been saved.
     */
    private void showOwnPhoneNumberDialog(final boolean showPersonaAfter) {
        // Returns without doing anything while another dialog is showing, which is why the not-set
        // dialog dismisses itself first.
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }
        final android.app.Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.configuration_dialog, null);
        final EditText text = (EditText) layout.findViewById(R.id.configdialogedit);
        final CheckBox enabledBox = (CheckBox) layout
                .findViewById(R.id.configchkboxenable);

        // Reuses the generic configuration layout but hides the enabled box, leaving only the
        // number field.
        enabledBox.setVisibility(View.GONE);

        // Pre-fills the stored own number, so editing starts from the current value.
        text.setText(callSettings.getOwnPhoneNumber());

        final DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Removes separators such as spaces and dashes before storing. For example, "12
                // 34-56" becomes "123456".
                final String ownPhoneNumber
                    = PhoneNumberUtils.stripSeparators(text.getText().toString());
                // The number is stored locally before any server check, so the list shows it even
                // if the check later fails.
                callSettings.setOwnPhoneNumber(ownPhoneNumber);
                refreshSettingsList();
                dialog.dismiss();

                // The server identity check and the persona follow-up happen only when the
                // version-above-21 check passes and persona management is enabled.
                if (callSettings.isBroadWorksVersionAbove21() && app.getAppSettings().isBroadworksMobilityPersonaManagementEnabled()) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // Runs on a worker thread. A number with no matching server mobile
                                // identity leads to a toast, but the number stays saved.
                                if (PushLocationManager
                                        .findMobileIdentity(ownPhoneNumber) == null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(app,
                                                    R.string.incorrect_my_telephone_number,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } catch (final XsiException e) {
                                ErrorDialogs.show(activity, e);
                            }
                        }
                    }).start();
                    // Opened right after the check starts, without waiting for its result. An
                    // empty number skips it.
                    if (showPersonaAfter && !TextUtils.isEmpty(ownPhoneNumber)) {
                        showPersonaDialog();
                    }
                }
            }
        };

        final CustomAlertDialog.AlertDialogBuilder builder =
                new CustomAlertDialog.AlertDialogBuilder(activity);
        builder.setCustomView(layout)
            .setTitleResId(R.string.callsettings_this_phone_number)
            .setCancelable(true)
            .setPositiveButton(R.string.call_ok, okListener)
            .setNegativeButton(R.string.call_cancel, dismissListener);
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * Shared cancel handler that only dismisses the dialog it belongs to.
     */
    final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int which) {
            dialog.dismiss();
        }
    };


    /**
     * Saves hide number through the generic save path with no number, ring splash off and a ring
     * count of -1. saveFeature then reads the state back from the server.
     */
    private void saveHideNumber(final boolean enabled) {
        saveFeature(hideNumberIndex, new CallForwardData(enabled, null, false, -1));
    }

    /**
     * Switches the server mobile identity for the own number to personal or business, then records
     * the persona type locally only if that worked.
     */
    private void resolveMobileIdentity(final boolean personal) {
        showProgressDialog();
        new Thread(new Runnable() {
            // Written on the worker thread and read in the runnable it posts, telling that
            // runnable whether a matching identity was found and updated.
            boolean urlResolved;

            public void run() {
                try {
                    // Looks up the identity for the own number stored in CallSettings, not the
                    // value shown in any open dialog.
                    final String mobileIdentityUrl =
                            findMobileIdentityUrl(
                                    CallSettings.getInstance().getOwnPhoneNumber());
                    if (!TextUtils.isEmpty(mobileIdentityUrl)) {
                        urlResolved = true;
                        // The server update runs only when a URL was found. An empty URL skips the
                        // call and leads to the toast below.
                        service.updateMobileIdentity(mobileIdentityUrl, personal);
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            // When no identity matches, the stored persona type is left unchanged
                            // and the user is told the number looks wrong.
                            if (!urlResolved) {
                                Toast.makeText(app,
                                            R.string
                                            .incorrect_my_telephone_number,
                                            Toast
                                            .LENGTH_LONG).show();
                            } else {
                                // Persona type values: 1 is personal, 0 is business, 2 is hidden
                                // number, 3 is always ask; getPersonaLabel and showPersonaDialog
                                // read the same values.
                                if (personal) {
                                    SessionUtils.setPersonaType(1);
                                } else {
                                    SessionUtils.setPersonaType(0);
                                }
                            }
                            // Runs on both branches, so the progress dialog closes and the list
                            // label is rebuilt whether or not the identity was found.
                            dismissProgressDialog();
                            errorLayout.setVisibility(View.GONE);
                            refreshSettingsList();
                        }
                    });
                } catch (final XsiException e) {
                    // On a server error the persona type is left unchanged, and the error layout
                    // is shown after the progress dialog closes.
                    final android.app.Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        ErrorDialogs.show(activity, e);
                    }
                    handler.post(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Starts one loader per available feature. startLoading must run first so that pendingLoads
     * already holds the full count before any loader calls finishLoading.
     */
    private void fetchAllFeatureStates() {
        startLoading();

        // Each available forwarding-style feature gets its own worker through fetchFeatureState,
        // so the loads run in parallel.
        if (settingsData.isFeatureAvailable(201)) {
            fetchFeatureState(201);
        }
        if (settingsData.isFeatureAvailable(200)) {
            fetchFeatureState(200);
        }
        if (settingsData.isFeatureAvailable(202)) {
            fetchFeatureState(202);
        }
        if (settingsData.isFeatureAvailable(203)) {
            fetchFeatureState(203);
        }
        if (settingsData.isFeatureAvailable(204)) {
            fetchFeatureState(204);
        }
        if (settingsData.isFeatureAvailable(205)) {
            fetchFeatureState(205);
        }
        if (settingsData.isFeatureAvailable(206)) {
            fetchFeatureState(206);
        }
        // Call waiting is read through its own client call rather than fetchFeatureData, so it has
        // its own worker.
        if (settingsData.isFeatureAvailable(212)) {
            new Thread(){
                @Override
                public void run() {
                    try {
                        final boolean callWaitingEnabled = service.isCallWaitingEnabled();
                        // Applied on the UI thread with the list rebuilt, like the other features.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Only the enabled flag is stored for call waiting; it has no
                                // CallForwardData.
                                settingsData.setFeatureEnabled(212, callWaitingEnabled);
                                refreshSettingsList();
                            }
                        });
                    } catch (final XsiException e1) {
                        final android.app.Activity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            ErrorDialogs.show(activity, e1);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Reached after both success and failure, so the pending count still goes down
                    // when the request fails.
                    finishLoading();
                }
            }.start();
        }
        if (settingsData.isFeatureAvailable(222)) {
            // true makes the personal assistant loader count toward pendingLoads, matching the 222
            // check in startLoading.
            loadPersonalAssistant(true);
        }
        if (settingsData.isFeatureAvailable(208)) {
            // Mobility is neither counted in startLoading nor reported to finishLoading, so the
            // spinner does not wait for it.
            loadMobilityState();
        }
    }

    /**
     * Reloads service info from the cached settings data, then opens the outgoing-call-type dialog
     * so the options reflect current server capabilities.
     */
    private void reloadMobilitySettings() {
        // Skips everything, including the progress dialog, while another dialog is showing.
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }
        showProgressDialog();
        new Thread(new Runnable() {
            public void run() {
                // With no cached data the service info is not updated, but the dialog still opens
                // with the previous values.
                final CallSettingsData callSettingsData =
                        ClientCommonApplication.getInstance().getCallSettingsCache().getCachedCallSettingsData();
                if (callSettingsData != null) {
                    // The version-above-20 flag is passed through to getServiceInfo.
                    final UserServiceData serviceInfo = service.getServiceInfo(callSettingsData,
                            callSettings.isBroadWorksVersionAbove20());
                    callSettings.setServiceInfo(serviceInfo);
                }

                handler.post(new Runnable() {
                    public void run() {
                        // The dialog is shown before the progress dialog is dismissed, both on the
                        // main thread.
                        showMobilityDialog();
                        dismissProgressDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * On/off dialog for call waiting. The new value is sent to the server and copied into
     * settingsData only after the server accepts it.
     */
    private void showCallWaitingDialog() {
        if (activeDialog != null && activeDialog.isShowing()) {
            return;
        }
        final android.app.Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.configuration_dialog, null);
        final EditText text = (EditText) layout.findViewById(R.id.configdialogedit);
        final CheckBox enabledBox = (CheckBox) layout
                .findViewById(R.id.configchkboxenable);

        text.setVisibility(View.GONE);
        // Starts from the enabled flag for server id 212 that the call waiting loader stored.
        enabledBox.setChecked(settingsData.isFeatureEnabled(212));

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // The progress dialog covers the server call, which runs on a worker thread.
                showProgressDialog();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The checkbox is read on the worker thread after the dialog has been
                            // dismissed.
                            service.setCallWaitingEnabled(enabledBox.isChecked());
                            handler.post(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();
                                    // The local flag changes only after a successful server call,
                                    // so a failed save leaves the list showing the old state.
                                    settingsData.setFeatureEnabled(212,
                                            enabledBox.isChecked());
                                    errorLayout.setVisibility(View.GONE);
                                    refreshSettingsList();
                                }
                            });
                        } catch (final XsiException e) {
                            final android.app.Activity activity = getActivity();
                            if (activity != null && !isDetached()) {
                                ErrorDialogs.show(activity, e);
                            }

                            handler.post(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();
                                    errorLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }).start();
                // Dismissed right after the request starts; the result arrives later through the
                // handler.
                dialog.dismiss();
            }
        };

        final CustomAlertDialog.AlertDialogBuilder builder =
                new CustomAlertDialog.AlertDialogBuilder(activity);
        builder.setCustomView(layout)
            .setTitleResId(R.string.callsettings_call_waiting)
            .setCancelable(true)
            .setPositiveButton(R.string.call_ok, okListener)
            .setNegativeButton(R.string.call_cancel, dismissListener);
        activeDialog = builder.create();
        activeDialog.show();
    }

    /**
     * VoIP over cellular is a local session preference. Choosing on or off writes SessionUtils and
     * mirrors the value into CallSettings, with no server call.
     */
    private void showVoipOverCellularDialog() {
        final android.app.Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("checkstyle:lineLength")
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.config_dialog_voip_over_celluar, null);
        final RadioGroup group = (RadioGroup) layout.findViewById(R.id.voip_over_cellular_settings);

        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // If neither radio button is checked, the session value is left as it was, and the
                // lines below copy that value unchanged.
                final int checkedId = group.getCheckedRadioButtonId();
                if (checkedId == R.id.voip_over_cellular_off) {
                    SessionUtils.setVoipOverCellularEnabled(false);
                } else if (checkedId == R.id.voip_over_cellular_on) {
                    SessionUtils.setVoipOverCellularEnabled(true);
                }

                // CallSettings is given the value read back from SessionUtils, so the two stay in
                // step.
                callSettings.setVOIPOverCellularState(
                        SessionUtils.isVoipOverCellularEnabled());
                Logger.logDebug(logTag, "VoIP over cellular enabled: " + SessionUtils.isVoipOverCellularEnabled());
                dialog.dismiss();
                refreshSettingsList();
            }
        };

        final CustomAlertDialog.AlertDialogBuilder builder =
                new CustomAlertDialog.AlertDialogBuilder(activity);
        builder.setCustomView(layout)
            .setTitleResId(R.string.callsettings_voip_calls)
            .setCancelable(true)
            .setPositiveButton(R.string.call_ok, okListener)
            .setNegativeButton(R.string.call_cancel, dismissListener);
        activeDialog = builder.create();
        // Pre-selects the current session value before the dialog is shown.
        if (SessionUtils.isVoipOverCellularEnabled()) {
            group.check(R.id.voip_over_cellular_on);
        } else {
            group.check(R.id.voip_over_cellular_off);
        }

        activeDialog.show();
    }

    /**
     * Lets the user choose business, personal, hidden number or always ask. A choice takes effect
     * as soon as it is tapped; there is no OK button.
     */
    private void showPersonaDialog() {
        final android.app.Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("checkstyle:lineLength")
        final LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.config_dialog_persona_management, null);

        ((RadioButton) layout.findViewById(R.id.persona_management_business))
                .setText(getPersonaLabel(0));

        ((RadioButton) layout.findViewById(R.id.persona_management_personal))
                .setText(getPersonaLabel(1));

        // The group whose change listener, attached below, saves the choice.
        final RadioGroup group = (RadioGroup) layout.findViewById(R.id.dual_persona_settings);

        final RadioButton hiddenNumberButton =
                (RadioButton) layout.findViewById(R.id.persona_management_hidden_number);

        // The hidden number option appears only when the server offers hide number and the
        // configuration shows it.
        if (settingsData.isFeatureAvailable(featureIds[hideNumberIndex])
                && ClientCommonApplication.getInstance().getAppSettings()
                        .isCallingLineIdDeliveryBlockingShown()) {
            hiddenNumberButton.setVisibility(View.VISIBLE);
        } else {
            hiddenNumberButton.setVisibility(View.GONE);
        }

        final CustomAlertDialog.AlertDialogBuilder builder =
                new CustomAlertDialog.AlertDialogBuilder(activity);
        builder.setCustomView(layout)
            .setTitleResId(R.string.callsettings_dual_persona_dialog_title)
            .setCancelable(true)
            .setCanceledOnTouchOutside()
            .setNegativeButton(R.string.call_cancel, dismissListener);

        // Created before the selection and listener are set; the dialog is shown only after both.
        activeDialog = builder.create();

        // Select the RadioButton by the stored preference
        int buttonId;
        // Turns the stored persona type into a radio button. 3, or any other unexpected value,
        // selects always ask.
        switch (SessionUtils.getPersonaType()) {
        case 0:
            buttonId = R.id.persona_management_business;
            break;
        case 1:
            buttonId = R.id.persona_management_personal;
            break;
        case 2:
            buttonId = R.id.persona_management_hidden_number;
            break;
        default:
            buttonId = R.id.persona_management_always_ask;
        }
        // Checked before the listener is attached, so setting the initial selection triggers no
        // save.
        group.check(buttonId);

        // Each selection change sends a hide-number save and then applies the chosen persona.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final RadioGroup group,
                                         final int checkedId) {
                // Every change sends a hide-number save: on for the hidden option and off for all
                // others. Moving from hidden to business, for example, turns hiding off on the
                // server.
                if (checkedId == R.id.persona_management_hidden_number) {
                    saveHideNumber(true);
                } else {
                    saveHideNumber(false);
                }
                switch(checkedId) {
                case R.id.persona_management_business:
                    // Business and personal are stored asynchronously by resolveMobileIdentity,
                    // and only after the server identity update succeeds.
                    resolveMobileIdentity(false);
                    break;
                case R.id.persona_management_personal:
                    resolveMobileIdentity(true);
                    break;
                case R.id.persona_management_hidden_number:
                    // Save persona type
                    SessionUtils.setPersonaType(2);
                    // Hidden number is stored locally right away, alongside the hide-number save
                    // above.
                    break;
                case R.id.persona_management_always_ask:
                    // Save persona type
                    SessionUtils.setPersonaType(3);
                    break;
                default:
                    break;
                }
                ((CustomAlertDialog) activeDialog).dismiss();
                // For business and personal, this refresh can still show the old label;
                // resolveMobileIdentity refreshes again when it finishes.
                refreshSettingsList();
            }
        });

        activeDialog.show();
    }

    /**
     * Tells the application this screen stopped, paired with onResumed in onResume.
     */
    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().onUiStopped(this);
        super.onStop();
    }

    /**
     * Runs on the UI thread through runOnUi, so worker threads may call it too. A progress dialog
     * that is already showing is reused, so at most one is open.
     */
    final void showProgressDialog() {
        runOnUi(new Runnable() {
            public void run() {
                final String message =
                        app.getString(R.string.please_wait);
                if (progressDialog == null
                        || !progressDialog.isShowing()) {
                    // Uses the current activity; if the fragment has no activity at that moment,
                    // getActivity gives null.
                    progressDialog = ProgressDialog.show(
                            getActivity(), "", message, true);
                }
            }
        });
    }

    /**
     * Safe to call from any thread and when no progress dialog is showing; in that case it does
     * nothing.
     */
    void dismissProgressDialog() {
        runOnUi(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Chooses the outgoing call type. Each option is hidden or disabled by configuration and
     * device capability, and the current choice is pre-selected.
     */
    private void showMobilityDialog() {
        final android.app.Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }
        final LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressWarnings("checkstyle:lineLength")
        final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.config_dialog_mobility, null);
        final RadioGroup group = (RadioGroup) layout.findViewById(R.id.mobility_settings);

        // Maps the checked option to a stored outgoing call option: call through 0, call back 1,
        // mobile 2, VoIP 3, and anything else, including ask, 4.
        final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                final int checkedId = group.getCheckedRadioButtonId();
                if (checkedId == R.id.mobility_mobile) {
                    callSettings.setOutgoingCallOption(2);
                } else if (checkedId == R.id.mobility_callback) {
                    callSettings.setOutgoingCallOption(1);
                } else if (checkedId == R.id.mobility_voip) {
                    callSettings.setOutgoingCallOption(3);
                } else if (checkedId == R.id.mobility_callthrough) {
                    callSettings.setOutgoingCallOption(0);
                } else {
                    callSettings.setOutgoingCallOption(4);
                }
                dialog.dismiss();
                refreshSettingsList();
            }
        };

        final CustomAlertDialog.AlertDialogBuilder builder =
                new CustomAlertDialog.AlertDialogBuilder(activity);
        builder.setCustomView(layout)
            .setTitleResId(R.string.callsettings_broadworks_dialing_service)
            .setCancelable(true)
            .setPositiveButton(R.string.call_ok, okListener)
            .setNegativeButton(R.string.call_cancel, dismissListener);
        activeDialog = builder.create();
        // The options below are looked up on the created dialog rather than the inflated layout.
        AppSettings settings = ClientCommonApplication.getInstance().getAppSettings();

        final RadioButton mobileButton = (RadioButton) activeDialog
                .findViewById(R.id.mobility_mobile);
        // Mobile is shown only when circuit-switched calls are enabled and the option is
        // configured. Even then it stays disabled on a device that cannot use a cellular network.
        if (settings.isCallsCircuitSwitchedEnabled() && settings.isMobileShown()) {
            mobileButton.setEnabled(LoginSetupChecks
                    .isCellularCapable(ClientCommonApplication.getInstance()));
        } else {
            mobileButton.setVisibility(View.GONE);
        }

        final RadioButton callThroughButton = (RadioButton) activeDialog
                .findViewById(R.id.mobility_callthrough);
        // Call through needs a cellular-capable device and configuration to be shown; whether it
        // is enabled comes from CallSettings.
        if (LoginSetupChecks
                .isCellularCapable(ClientCommonApplication.getInstance()) && settings.isCallThroughShown()) {
            callThroughButton.setEnabled(callSettings.canCallThrough());
        } else {
            callThroughButton.setVisibility(View.GONE);
        }

        final RadioButton callBackButton = (RadioButton) activeDialog
                .findViewById(R.id.mobility_callback);
        // Call back depends only on configuration to be shown; CallSettings decides whether it is
        // enabled.
        if (settings.isCallBackShown()) {
            callBackButton.setEnabled(callSettings.canCallBack());
        } else {
            callBackButton.setVisibility(View.GONE);
        }

        final RadioButton voipButton = (RadioButton) activeDialog
                .findViewById(R.id.mobility_voip);
        // The VoIP option is enabled only when the application reports VoIP as enabled.
        if (settings.isVoipShown()) {
            voipButton.setEnabled(ClientCommonApplication.getInstance().isVoipEnabled());
        } else {
            voipButton.setVisibility(View.GONE);
        }

        final RadioButton askButton = (RadioButton) activeDialog
                .findViewById(R.id.mobility_ask);
        // Always ask is hidden only by configuration and is never disabled.
        if (!settings.isAlwaysAskShown()) {
            askButton.setVisibility(View.GONE);
        }
        // Pre-selects the stored option; an unknown value falls back to always ask, as in the OK
        // handler and the list summary.
        switch(callSettings.getOutgoingCallOption()) {
        case 0:
            group.check(R.id.mobility_callthrough);
            break;
        case 1:
            group.check(R.id.mobility_callback);
            break;
        case 2:
            group.check(R.id.mobility_mobile);
            break;
        case 3:
            group.check(R.id.mobility_voip);
            break;
        case 4:
            group.check(R.id.mobility_ask);
            break;
        default:
            group.check(R.id.mobility_ask);
            break;
        }
        // Shown only after every option's visibility and the pre-selection have been set.
        activeDialog.show();
    }

    /**
     * Update the features in the feature list
     * with the latest data.
     */
    final void refreshSettingsList() {
        boolean isAutoProvisioned;

        // A new list is built on every call, so a row disappears as soon as its configuration or
        // availability condition stops holding. Row order follows the code below, not the feature
        // index order.
        final ArrayList<SettingEntry> callSettingsList = new ArrayList<SettingEntry>();
        final AppSettings ucConfiguration =
                ClientCommonApplication.getInstance().getAppSettings();
        if (ucConfiguration.isDoNotDisturbShown()) {
            // addToggleEntry also checks server availability, so a configured but unavailable
            // feature shows no row.
            addToggleEntry(dndIndex, new SettingEntry(), callSettingsList);
        }
        if (ucConfiguration.isPersonalAssistantShown()) {
            addToggleEntry(personalAssistantIndex, new SettingEntry(), callSettingsList);
        }
        if (ucConfiguration.isCallForwardingAlwaysSShown()) {
            addToggleEntry(callForwardAlwaysIndex, new SettingEntry(), callSettingsList);
        }
        if (ucConfiguration.isCallForwardingBusyESShown()) {
            addToggleEntry(callForwardBusyIndex, new SettingEntry(), callSettingsList);
        }
        if (ucConfiguration.isCallForwardingNoAnswerShown()) {
            addToggleEntry(callForwardNoAnswerIndex, new SettingEntry(), callSettingsList);
        }
        if (ucConfiguration.isCallForwardingNotReachableEShown()) {
            addToggleEntry(callForwardUnreachableIndex, new SettingEntry(), callSettingsList);
        }
        // Remote office shows its number when enabled and "off" otherwise; the number comes from
        // the CallForwardData stored for server id 205.
        if (ucConfiguration.isRemoteOfficeShown() && settingsData.isFeatureAvailable(featureIds[remoteOfficeIndex])) {
            final SettingEntry entry = new SettingEntry();
            if (settingsData.isFeatureEnabled(featureIds[remoteOfficeIndex])) {
                final CallForwardData data = (CallForwardData)
                        settingsData.getFeatureData(
                                featureIds[remoteOfficeIndex]);
                entry.update(remoteOfficeIndex, data.getNumber());
            } else {
                entry.update(remoteOfficeIndex, app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(entry);
        }
        // When persona management applies, the persona row replaces the hide-number row; the two
        // are never both added.
        if (ucConfiguration.isBroadworksMobilityPersonaManagementEnabled() && callSettings.isBroadWorksVersionAbove21()) {
            final SettingEntry entry = new SettingEntry();
            // Without an own number, the summary is the personal label with "not set"; otherwise
            // it is the label for the stored persona type.
            entry.update(dualPersonaIndex,
                    TextUtils.isEmpty(callSettings.getOwnPhoneNumber()) ?
                            String.format(app.getString(
                                    R.string.dual_persona_personal),
                                    app.getString(R.string.not_set)) :
                            getPersonaLabel(SessionUtils.getPersonaType()));
            callSettingsList.add(entry);
        } else if (ucConfiguration.isCallingLineIdDeliveryBlockingShown()) {
            addToggleEntry(hideNumberIndex, new SettingEntry(), callSettingsList);
        }
        // Anywhere is a link row with fixed text; its state is managed on its own screen.
        if (ucConfiguration.isBroadworksAnywhereShown()
                && settingsData.isFeatureAvailable(featureIds[anywhereIndex])) {
            final SettingEntry entry = new SettingEntry();
            entry.update(anywhereIndex, app.getString(R.string.callsettings_configure_broadworks_anywhere));
            callSettingsList.add(entry);
        }
        if (ucConfiguration.isBroadworksMobilityShown()
                && settingsData.isFeatureAvailable(featureIds[mobilityIndex])) {
            final SettingEntry entry = new SettingEntry();
            // When the version-above-21 check passes and mobility is not enabled for server id
            // 208, the row shows unavailable and is disabled. The click handler then opens nothing
            // unless the number prompt applies.
            if (callSettings.isBroadWorksVersionAbove21() && !settingsData.isFeatureEnabled(208)) {
                entry.update(mobilityIndex, app.getString(R.string.unavailable));
                entry.enabled = false;
            } else {
                entry.update(mobilityIndex, app.getString(R.string.pre_mobility_settings));
                entry.enabled = true;
            }
            callSettingsList.add(entry);
        }
        // The dialing service row is added in every case; an unknown option gets the same ask text
        // as option 4.
        if (ucConfiguration.isDefaultCallTypeShown()) {
            final SettingEntry entry = new SettingEntry();
            switch (callSettings.getOutgoingCallOption()) {
            case 0:
                entry.update(dialingServiceIndex,
                        app.getString(R.string.callsettings_broadworks_option_call_through));
                callSettingsList.add(entry);
                break;
            case 1:
                entry.update(dialingServiceIndex,
                        app.getString(R.string.callsettings_broadworks_option_call_back));
                callSettingsList.add(entry);
                break;
            case 2:
                entry.update(dialingServiceIndex,
                        app.getString(R.string.callsettings_broadworks_option_mobile));
                callSettingsList.add(entry);
                break;
            case 3:
                entry.update(dialingServiceIndex,
                        app.getString(R.string.callsettings_broadworks_option_voip));
                callSettingsList.add(entry);
                break;
            case 4:
                entry.update(dialingServiceIndex,
                        app.getString(R.string.callsettings_broadworks_option_ask));
                callSettingsList.add(entry);
                break;
            default:
                entry.update(dialingServiceIndex,
                        app.getString(R.string.callsettings_broadworks_option_ask));
                callSettingsList.add(entry);
                break;
            }
        }
        // The VoIP row appears only when the configuration sets its state to the literal
        // "user-control" and the application supports VoIP over cellular.
        if (ClientCommonApplication.getInstance().isVoipOverCellularSupported()
                && "user-control".equals(ucConfiguration.getVoipOverCellularState())) {
            final SettingEntry entry = new SettingEntry();
            FragmentActivity activity = getActivity();
            // The summary needs an activity, so the row is left out while the fragment is
            // detached.
            if (activity != null && !isDetached()) {
                entry.update(voipIndex,
                        CallSettings.getInstance().getVOIPOverCellularState(activity));
                callSettingsList.add(entry);
            }
        }
        if (ucConfiguration.isSimultaneousRingPersonalShown()) {
            final SettingEntry entry = new SettingEntry();
            // The sim ringing row is added only when the server offers the feature.
            if (settingsData.isFeatureAvailable(featureIds[simRingingIndex])) {
                entry.update(simRingingIndex, app.getString(R.string.callsettings_sim_ringing_config));
                callSettingsList.add(entry);
            }
        }
        // Call waiting needs both configuration and server availability; its summary shows on or
        // off from the stored flag.
        if (ucConfiguration.isCallWaitingShown()
                && settingsData.isFeatureAvailable(featureIds[callWaitingIndex])) {
            final SettingEntry entry = new SettingEntry();
            if (settingsData.isFeatureEnabled(featureIds[callWaitingIndex])) {
                entry.update(callWaitingIndex, app.getString(R.string.call_setting_on));
            } else {
                entry.update(callWaitingIndex, app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(entry);
        }
        // The own number row is shown only on a cellular-capable device. A null number shows no
        // summary.
        if (LoginSetupChecks.isCellularCapable(ClientCommonApplication.getInstance())
                && ucConfiguration.isMyTelephoneNumberShown()) {
            final SettingEntry entry = new SettingEntry();
            entry.update(thisPhoneNumberIndex, CallSettings.getInstance().getOwnPhoneNumber());
            callSettingsList.add(entry);
        }
        // Counts as auto-provisioned when either the conference auto-detect setting is on or the
        // license manager reports provisioning.
        isAutoProvisioned = ClientCommonApplication.getInstance()
            .getAppSettings().isAutodetectMeetmeConference()
            || LicenseManager.getInstance().isProvisioned();
        // My Room appears only when available and not auto-provisioned. Its null text hides the
        // summary line.
        if (ucConfiguration.isMyRoomAvailable() && !isAutoProvisioned) {
            final SettingEntry entry = new SettingEntry();
            entry.update(myRoomIndex, null);
            callSettingsList.add(entry);
        }

        // The adapter is created only while attached; until then rows are built and dropped. Later
        // calls swap in the new list and notify the adapter.
        if (adapter == null) {
            if (getActivity() != null && !isDetached()) {
                adapter = new SettingsAdapter(app, callSettingsList);
                setListAdapter(adapter);
            }
        } else {
            adapter.entries = callSettingsList;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the summary text for a persona type. The label starts as always ask, so type 3 or any
     * unknown value keeps that text.
     */
    private String getPersonaLabel(final int personaType) {
        String label = app.getString(
                R.string.dual_persona_always_ask);
        switch(personaType) {
        case 0:
            // The business number comes from the user profile, while the personal number below
            // comes from CallSettings.
            final String businessNumber = app.getUserProfile().getOwnPhoneNumber();
            if (TextUtils.isEmpty(businessNumber)) {
                label = String.format(
                        app.getString(
                                R.string.dual_persona_business),
                                app.getString(R.string.not_set));
            } else {
                label = String.format(
                        app.getString(
                                R.string.dual_persona_business),
                                businessNumber);
            }
            break;
        case 1:
            final String personalNumber = callSettings.getOwnPhoneNumber();
            if (TextUtils.isEmpty(personalNumber)) {
                label = String.format(
                        app.getString(
                                R.string.dual_persona_personal),
                                app.getString(R.string.not_set));
            } else {
                label = String.format(
                        app.getString(
                                R.string.dual_persona_personal),
                                personalNumber);
            }
            break;
        case 2:
            // Hidden number then falls into the empty default, so its label is kept.
            label = app.getString(
                    R.string.dual_persona_hidden_number);
        default:

        }
        return label;
    }

    /**
     * Adds an on/off row for a feature only when the server offers it; the summary follows the
     * feature's enabled flag in settingsData.
     */
    private void addToggleEntry(final int featureIndex,
            final SettingEntry entry, final ArrayList<SettingEntry> callSettingsList) {

        if (settingsData.isFeatureAvailable(featureIds[featureIndex])) {
            if (settingsData.isFeatureEnabled(featureIds[featureIndex])) {
                entry.update(featureIndex,
                        app.getString(R.string.call_setting_on));
            } else {
                entry.update(featureIndex,
                        app.getString(R.string.call_setting_off));
            }
            callSettingsList.add(entry);
        }
    }

    /**
     * Fetch the state of a feature from the server
     * and update the feature list.
     *
     * @param featureId the feature identifier
     */
    final void fetchFeatureState(final int featureId) {
        // Ids of zero or below start no request but still call finishLoading, so the pending count
        // stays balanced.
        if (featureId > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the worker thread; the result is applied only on the main
                        // thread.
                        final CallForwardData result =
                                service.fetchFeatureData(featureId);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The enabled flag and the full data are stored together, so later
                                // dialogs and refreshes see consistent values.
                                settingsData.setFeatureEnabled(featureId,
                                        result.isEnabled());
                                settingsData.setFeatureData(
                                        featureId, result);
                                errorLayout
                                    .setVisibility(View.GONE);
                                refreshSettingsList();
                            }
                        });
                    } catch (final XsiException e1) {
                        final android.app.Activity activity = getActivity();
                        if (activity != null && !isDetached()) {
                            ErrorDialogs.show(activity, e1);
                        }

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On a failure the feature keeps its previous data, and the error
                                // layout is shown.
                                errorLayout
                                    .setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    // Reached after both success and failure, so each started request lowers the
                    // count exactly once.
                    finishLoading();
                }
            }).start();
        } else {
            finishLoading();
        }
    }


    /**
     * Counts the loads fetchAllFeatureStates is about to start: server ids 200 to 206, 212 and
     * 222, each only if available. For example, if only 200 and 212 are available, the count is 2
     * and the spinner hides after both loaders finish. The id list must match
     * fetchAllFeatureStates.
     */
    final synchronized void startLoading() {
        pendingLoads = 0;

        if (settingsData.isFeatureAvailable(201)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(200)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(202)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(203)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(204)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(205)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(206)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(212)) {
            pendingLoads++;
        }
        if (settingsData.isFeatureAvailable(222)) {
            pendingLoads++;
        }
        // With nothing to load, finishLoading runs once, taking the count to -1, which still meets
        // the hide condition.
        if (pendingLoads == 0) {
            finishLoading();
        }
    }

    /**
     * Synchronized with startLoading so parallel loaders do not lose a decrement. The spinner is
     * hidden through the handler because this runs on worker threads.
     */
    final synchronized void finishLoading() {
        pendingLoads--;

        // Uses <= 0 rather than == 0, so the spinner is also hidden when the count has gone below
        // zero.
        if (pendingLoads <= 0) {
            handler.post(new Runnable() {
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Refreshes personal assistant state on a worker thread and stores it under server id 222.
     * Only the call from fetchAllFeatureStates passes true; the onResume reload passes false so it
     * does not affect the count.
     */
    private void loadPersonalAssistant(final boolean toDecrementRemainingSettings) {
        new Thread() {
            @Override
            public void run() {
                // refresh runs before isEnabled is read, so the value posted to the main thread is
                // the refreshed one.
                PersonalAssistantManager.getInstance().refresh();
                final boolean personalAssistantEnabled = PersonalAssistantManager.getInstance().isEnabled();

                handler.post(new Runnable() {
                    public void run() {
                        settingsData.setFeatureEnabled(222, personalAssistantEnabled);
                        refreshSettingsList();
                    }
                });
                // Counted only when the caller asked for it, matching the 222 entry in
                // startLoading.
                if (toDecrementRemainingSettings) {
                    finishLoading();
                }
            }
        }.start();
    }

    /**
     * Reads whether mobility is active on a worker thread and stores it under server id 208. A
     * server error is only printed, with no error layout and no change to the pending count.
     */
    final void loadMobilityState() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // true is passed to getMobilityData, and only isActive is kept.
                    final boolean isMobilityEnabled = service.getMobilityData(true).isActive();

                    handler.post(new Runnable() {
                        public void run() {
                            settingsData.setFeatureEnabled(208, isMobilityEnabled);
                            refreshSettingsList();
                        }
                    });
                } catch (XsiException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Save a feature on the server, read it back
     * and update the feature list.
     */
    final void saveFeature(final int feature, final CallForwardData dataSet) {
        // Saves first and then fetches the feature again, so the list shows what the server
        // accepted rather than what was sent.
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both calls run on the same worker thread, so the fetch sees the save that
                    // came before it.
                    service.saveFeatureData(featureIds[feature], dataSet);
                    final CallForwardData dataGet = service.fetchFeatureData(featureIds[feature]);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // The enabled flag and data come from the read-back value, not from
                            // dataSet.
                            settingsData.setFeatureEnabled(featureIds[feature], dataGet.isEnabled());
                            settingsData.setFeatureData(featureIds[feature], dataGet);
                            errorLayout.setVisibility(View.GONE);
                            // 205 is the remote office feature
                            if (205 == featureIds[feature]) {
                                // Remote office (205) state is mirrored into CallSettings from the
                                // read-back value. The push location notice uses the number that was
                                // sent, and only when it was sent as enabled.
                                callSettings.setHasRemoteOffice(dataGet.isEnabled());
                                if (dataSet.isEnabled() && SessionUtils.isRemoteOfficePushEnabled()) {
                                    PushLocationManager.showLocationEnabledNotice(dataSet.getNumber());
                                }
                            }
                            // Runs after the remote office handling, so the rebuilt row shows the
                            // read-back number.
                            refreshSettingsList();
                        }
                    });
                } catch (final XsiException e) {
                    // On a failure, settingsData keeps its previous values; the progress dialog
                    // closes and the error layout is shown.
                    final android.app.Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        ErrorDialogs.show(activity, e);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            errorLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

}
