/*
 * Shows the user's anywhere locations in a list under an "alert all locations" checkbox, and keeps
 * both in step with the server through the XSI client. Each server call runs on its own background
 * thread behind one shared progress dialog. After a successful write, reloadAnywhereData fetches
 * the whole AnywhereData again, then refreshes the checkbox and the adapter on the UI thread and
 * dismisses the dialog. When a write fails, the local flag is flipped back and the view is redrawn
 * instead. Adding or opening a location clears or fills a fixed set of alertloc_ preference keys,
 * then starts BroadWorksAnywhereLocActivity to edit it.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.view.TintableImageView;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.fragments.UiThreadFragment;
import com.belrito.android.common.push.PushLocationManager;
import com.belrito.android.common.settings.SessionUtils;
import com.belrito.android.log.AccessibilityHelper;
import com.belrito.android.xsilibrary.XsiClient;
import com.belrito.android.xsilibrary.core.AnywhereData;
import com.belrito.android.xsilibrary.core.AnywhereLocation;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.helpers.ErrorDialogs;
import com.smartucone.android.R;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

public class BroadWorksAnywhereFragment extends UiThreadFragment
{
    /**
     * Created in onCreate on the main thread, so worker threads post their UI updates here to run
     * them on that thread.
     */
    Handler handler;

    /**
     * Stays null until a non-null location list arrives while an activity is attached; after that,
     * updateAdapter swaps its list in place.
     */
    private BroadWorksAnywhereFragment.LocationAdapter adapter;
    private Toolbar toolbar;
    private CheckBox enableCheckBox;
    private TintableImageView addButton;
    /**
     * Fetched once in onCreate; every server read and write in this fragment goes through it from
     * a background thread.
     */
    XsiClient xsiService;
    /**
     * Shared by all requests. showProgressDialog creates one only when none is showing, so
     * overlapping requests reuse a single dialog, and whichever request finishes first dismisses
     * it.
     */
    ProgressDialog progressDialog;
    // The anywhere data model for this fragment
    AnywhereData anywhereData;

    /**
     * Copies the master flag of the current data onto the checkbox. It must run on the UI thread
     * and only after onViewCreated has set enableCheckBox.
     */
    final void updateCheckBox()
    {
        enableCheckBox.setChecked(anywhereData.isAlertAllLocations());
    }

    /**
     * Called from the adapter's row checkbox. It sets the flag on the given location object, sends
     * that object to the server keyed by its number, and reloads everything on success. On
     * XsiException it sets the flag back to !enabled and redraws the list, so the row checkbox
     * returns to its old state.
     */
    public final void setLocationEnabled(final boolean enabled,
            final AnywhereLocation location)
    {
        showProgressDialog();
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                final AnywhereLocation locationData = location;
                locationData.setActive(enabled);
                try
                {
                    xsiService.updateLocation(locationData.getTelephoneNumber(),
                            locationData);
                    // The notice is shown only when a location is switched on and push is enabled
                    // for the session.
                    if (location.isActive()
                            && SessionUtils.isPushEnabled())
                    {
                        PushLocationManager.showLocationEnabledNotice(location
                                .getTelephoneNumber());
                    }
                }
                catch (XsiException e)
                {
                    // The fragment may have been detached while the request was in flight, so the
                    // error dialog is shown only when a live activity exists.
                    Activity activity = getActivity();
                    if (activity != null && !isDetached())
                    {
                        ErrorDialogs.showError(activity, e);
                        // The dialog has to be dismissed here because the return below skips the
                        // reload that normally dismisses it.
                        runOnUi(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if (progressDialog != null
                                        && progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                    // Rolls back the local change so the row again matches the server state that
                    // refused it.
                    locationData.setActive(!enabled);
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            adapter.notifyDataSetChanged();
                        }
                    });
                    return;
                }
                // Success path: re-read all the data so the master checkbox and every row show
                // what the server holds.
                reloadAnywhereData();
            }
        }).start();
    }

    /**
     * Posts its work to the UI thread, so callers on any thread may use it. The dialog is
     * indeterminate and has an empty title.
     */
    private void showProgressDialog()
    {
        runOnUi(new Runnable()
        {
            @Override
            public final void run()
            {
                String message = getString(R.string.please_wait);
                // Skips creation when a dialog is already showing, so repeated requests do not
                // stack dialogs.
                if (progressDialog == null || !progressDialog.isShowing())
                {
                    // Fragment might be detached by the time the UI runs this
                    Activity activity = getActivity();
                    if (activity == null || isDetached())
                    {
                        return;
                    }
                    progressDialog = ProgressDialog.show(activity,
                            "",
                            message,
                            true);
                }
            }
        });
    }

    /**
     * Handles three cases. With no adapter yet, it builds one when there is a list and an attached
     * activity, then attaches the result even if that is still null. With an adapter and a new
     * list, it swaps the list and redraws. With an adapter and no list, it drops the adapter so a
     * later list builds a fresh one.
     */
    private void updateAdapter(final ArrayList<AnywhereLocation> locations)
    {
        if (adapter == null)
        {
            if (locations != null)
            {
                Activity activity = getActivity();
                if (activity != null && !isDetached())
                {
                    adapter = new BroadWorksAnywhereFragment.LocationAdapter(activity,
                            this, locations);
                }
            }
            // Runs even when adapter is still null, which leaves the list view with no adapter.
            setListAdapter(adapter);
        }
        else if (locations != null)
        {
            adapter.locations = locations;
            adapter.notifyDataSetChanged();
        }
        else
        {
            adapter = null;
            setListAdapter(adapter);
        }
    }

    /**
     * Fetches the full data on a worker thread and stores it both in this fragment and in the
     * shared CallSettings instance. It then refreshes the checkbox and the list on the UI thread
     * and dismisses the progress dialog. It is called from onResume and after every successful
     * write.
     */
    public final void reloadAnywhereData()
    {
        showProgressDialog();
        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    anywhereData = xsiService.getAnywhereData();
                    CallSettings.getInstance().setAnywhereData(anywhereData);
                }
                catch (XsiException e)
                {
                    // On failure anywhereData keeps its previous value, so the UI update below
                    // redraws the last known state.
                    Activity activity = getActivity();
                    if (activity != null && !isDetached())
                    {
                        ErrorDialogs.showError(activity, e);
                    }
                }
                // Posted even after an error, so the progress dialog is dismissed on both paths.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        updateCheckBox();
                        updateAdapter(anywhereData.getLocations());
                        runOnUi(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                if (progressDialog != null
                                        && progressDialog.isShowing())
                                {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The Handler binds to the thread that calls onCreate, which is the main thread; the
        // background threads rely on it for their UI posts.
        handler = new Handler();
        // An empty model lets onViewCreated draw the checkbox and list before the first reload
        // finishes.
        anywhereData = new AnywhereData();
        xsiService = ClientCommonApplication.getInstance().getXsiClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.broadworksanywhere,
                container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.broadworksanywhere_toolbar);
        final Activity activity = getActivity();
        // Only an AppCompatActivity can take the toolbar as its action bar. Under any other host
        // the toolbar gets no title and no back handling.
        if (toolbar != null && activity instanceof android.support.v7.app.AppCompatActivity)
        {
            toolbar.setTitle(R.string.callsettings_broadworks_anywhere);
            toolbar.collapseActionView();
            ((android.support.v7.app.AppCompatActivity) activity).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {

                @Override
                public final void onClick(View v)
                {
                    getActivity().onBackPressed();
                }
            });
        }

        View description = view.findViewById(R.id.description_view);
        TextView descriptionText = (TextView) description.findViewById(R.id.description_text_view);
        descriptionText.setText(R.string.callsettings_broadworks_anywhere_description);

        enableCheckBox = (CheckBox) view.findViewById(R.id.allalertlocenabled);
        enableCheckBox.setNextFocusDownId(R.id.broadworksanywhereaddbutton);
        // By the time this listener runs, the click has already toggled the checkbox, so its new
        // state is the value sent to the server.
        enableCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View arg0)
            {
                showProgressDialog();
                new Thread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        try
                        {
                            anywhereData.setAlertAllLocations(enableCheckBox.isChecked());
                            xsiService.updateAnywhereData(anywhereData);
                        }
                        catch (XsiException e)
                        {
                            ErrorDialogs.showError(getActivity(), e);
                            runOnUi(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    if (progressDialog != null
                                            && progressDialog.isShowing())
                                    {
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                            // Undoes both the model flag and the checkbox, since the server kept
                            // the old value.
                            anywhereData.setAlertAllLocations(!enableCheckBox.isChecked());
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    enableCheckBox.setChecked(!enableCheckBox.isChecked());
                                }
                            });
                            return;
                        }
                        reloadAnywhereData();
                    }
                }).start();
            }
        });
        addButton = (TintableImageView) view.findViewById(R.id.broadworksanywhereaddbutton);
        // Clears every alertloc_ key first, so the location editor opens empty for a new entry
        // instead of showing leftover values.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View arg0)
            {
                final SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefEditor = manager.edit();

                prefEditor.remove("alertloc_tn");
                prefEditor.remove("alertloc_description");
                prefEditor.remove("alertloc_active");
                prefEditor.remove("alertloc_outbound_alternative_number");
                prefEditor.remove("alertloc_call_control");
                prefEditor.remove("alertloc_diversion_inhibitor");
                prefEditor.remove("alertloc_answer_confirmation");

                // commit writes synchronously, so the values are in place before the editor
                // activity starts.
                prefEditor.commit();

                Intent intent = new Intent(getActivity(),
                        BroadWorksAnywhereLocActivity.class);

                startActivity(intent);
            }
        });

        // Draws the initial model; onResume then starts the real load.
        updateCheckBox();
        updateAdapter(anywhereData.getLocations());

        View listView = getListView();
        // Together with the checkbox's down focus, this places the add button between the checkbox
        // and the list in keyboard focus order.
        listView.setNextFocusUpId(R.id.broadworksanywhereaddbutton);
    }

    /**
     * Fetches the full details of the clicked location from the server and copies them into the
     * alertloc_ preferences for the editor. It then opens BroadWorksAnywhereLocActivity with the
     * number as an extra. The position indexes the current anywhereData location list.
     */
    @Override
    public final void onListItemClick(ListView listview, View v, final int position, long id)
    {
        super.onListItemClick(listview, v, position, id);

        new Thread(new Runnable()
        {
            @Override
            public final void run()
            {
                try
                {
                    final AnywhereLocation result = xsiService.getLocation(anywhereData.getLocations().get(position).getTelephoneNumber());
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // The activity may be gone by the time the fetch completes, and in
                            // that case nothing opens.
                            Activity activity = getActivity();
                            if (activity == null)
                            {
                                return;
                            }

                            final SharedPreferences manager = PreferenceManager.getDefaultSharedPreferences(activity);
                            SharedPreferences.Editor prefEditor = manager.edit();

                            // A null text field is removed rather than stored, so the editor never
                            // sees a value left over from another location.
                            if (result.getTelephoneNumber() != null)
                            {
                                prefEditor.putString("alertloc_tn", result.getTelephoneNumber());
                            }
                            else
                            {
                                prefEditor.remove("alertloc_tn");
                            }

                            if (result.getDescription() != null)
                            {
                                prefEditor.putString("alertloc_description", result.getDescription());
                            }
                            else
                            {
                                prefEditor.remove("alertloc_description");
                            }

                            // The boolean flags are written in every case, overwriting any earlier
                            // values.
                            prefEditor.putBoolean("alertloc_active", result.isActive());
                            prefEditor.putBoolean("alertloc_call_control", result.hasCallControl());
                            prefEditor.putBoolean("alertloc_diversion_inhibitor", result.usesDiversionInhibitor());
                            prefEditor.putBoolean("alertloc_answer_confirmation", result.hasAnswerConfirmation());

                            prefEditor.commit();

                            Intent intent = new Intent(activity,
                                    BroadWorksAnywhereLocActivity.class);
                            // The editor activity hands this extra on to its fragment as an
                            // argument.
                            intent.putExtra("alertloc_tn", anywhereData.getLocations().get(position).getTelephoneNumber());

                            startActivity(intent);
                        }
                    });
                }
                catch (XsiException e)
                {
                    // The location could not be loaded, so there is nothing to open
                    Activity activity = getActivity();
                    if (activity != null && !isDetached())
                    {
                        ErrorDialogs.showError(activity, e);
                    }
                }
            }
        }).start();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume, so changes made in the location editor appear when the user
        // comes back.
        reloadAnywhereData();
        // Reports to the application's UI state tracker; onStop makes the matching onUiStopped
        // call.
        ClientCommonApplication.getInstance().getUiStateTracker().onResumed(this);

        if (toolbar != null)
        {
            AccessibilityHelper.announceTitle(getActivity(), getView(),
                    toolbar.getTitle());
        }
    }

    @Override
    public void onStop()
    {
        ClientCommonApplication.getInstance().onUiStopped(this);

        super.onStop();
    }

    /**
     * Static, so it holds only the explicit fragment reference, which it uses to forward row
     * checkbox clicks. updateAdapter replaces its list field directly.
     */
    public static final class LocationAdapter extends BaseAdapter
    {
        private ArrayList<AnywhereLocation> locations;
        private BroadWorksAnywhereFragment fragment;
        private LayoutInflater inflater;

        public LocationAdapter(Context context,
                BroadWorksAnywhereFragment broadworksFragment,
                ArrayList<AnywhereLocation> results)
        {
            locations = results;
            fragment = broadworksFragment;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount()
        {
            return locations.size();
        }

        @Override
        public final Object getItem(int position)
        {
            return locations.get(position);
        }

        @Override
        public final long getItemId(int position)
        {
            // Positions double as ids, so an id is not stable when the list is swapped.
            return position;
        }

        @Override
        public final View getView(final int position, View convertView,
                ViewGroup parent)
        {
            ViewHolder holder;

            // Inflates only when there is no recycled view; the holder kept in the tag avoids
            // looking up the child views again.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.broadworksanywhere_entry,
                        null);
                holder = new ViewHolder();
                holder.labelView = (TextView) convertView
                        .findViewById(R.id.label);
                holder.detailView = (TextView) convertView
                        .findViewById(R.id.label2);
                holder.enabledBox = (CheckBox) convertView
                        .findViewById(R.id.featureenabled);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // A location without a description is labelled with the generic phone number string;
            // the number itself always appears on the second line.
            if (TextUtils.isEmpty(locations.get(position).getDescription()))
            {
                holder.labelView.setText(R.string.phonenumber);
            }
            else
            {
                holder.labelView.setText(locations.get(position).getDescription());
            }
            holder.detailView.setText(locations.get(position).getTelephoneNumber());
            holder.enabledBox.setChecked(locations.get(position).isActive());
            // A new listener is set on each bind, so a recycled row acts on the position it
            // currently shows.
            holder.enabledBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public final void onClick(View view)
                {
                    final AnywhereLocation location = locations.get(position);
                    // Ignores a click on a missing location or on a view that is not a checkbox.
                    if (location == null || !(view instanceof CheckBox))
                    {
                        return;
                    }
                    fragment.setLocationEnabled(((CheckBox) view).isChecked(),
                            location);
                }
            });
            return convertView;
        }

        static final class ViewHolder
        {
            TextView labelView;
            TextView detailView;
            CheckBox enabledBox;
        }
    }
}
