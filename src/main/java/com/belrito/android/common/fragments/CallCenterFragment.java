/*
 * Builds a list whose header holds two spinners (ACD state, unavailable code), followed by one
 * checkable row per queue, all read from and written to the CallCenterManager singleton.
 * onActivityCreated wires the views and starts a loading AgentTask, whose onPostExecute calls
 * showAgentData to refill the adapters' backing lists and selections and then set loaded. Each
 * user change is written into the manager first and then saved by another AgentTask.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.belrito.android.common.invite.CallCenterManager;
import com.belrito.android.xsilibrary.core.CallCenterQueue;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.smartucone.android.R;
import com.welmelin.android.common.helpers.ErrorDialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Call-center agent: the ACD state, the unavailable code (when the service has codes) and the
 * queues, where a checked queue is one the agent is available in. Each change is saved with the
 * agent data; when the server refuses it, the manager's last saved state is shown again.
 */
public class CallCenterFragment extends ListFragment {

    /**
     * Queue display names backing the list adapter, in the manager's queue order.
     */
    private final ArrayList<String> names = new ArrayList<String>();
    /**
     * Spinner entries: an empty first entry for no code, then each code's description in code list
     * order, so position p means code p - 1.
     */
    private final ArrayList<String> codeNames = new ArrayList<String>();
    private List<String> states;
    private Spinner acdState;
    private Spinner unavailableCode;
    private View codeLayout;
    /**
     * Stays false until agent data has been shown once; until then, clicks and spinner selections
     * change nothing.
     */
    private boolean loaded;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inflated against the list for its layout parameters but not attached; addHeaderView
        // attaches it.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.call_center_header, getListView(), false);
        acdState = (Spinner) header.findViewById(R.id.call_center_acd_state);
        unavailableCode = (Spinner) header.findViewById(R.id.call_center_unavailable_code);
        codeLayout = header.findViewById(R.id.call_center_code_layout);
        states = Arrays.asList(getResources().getStringArray(R.array.services_acd_states));
        unavailableCode.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, codeNames));
        acdState.setOnItemSelectedListener(new Selection() {
            @Override
            void select(int position) {
                // Only a state different from the manager's is stored and saved, so reselecting
                // the shown state does nothing.
                if (!states.get(position).equals(CallCenterManager.getInstance().getAgentAcdState())) {
                    CallCenterManager.getInstance().setAgentAcdState(states.get(position));
                    new AgentTask(true).execute();
                }
            }
        });
        unavailableCode.setOnItemSelectedListener(new Selection() {
            @Override
            void select(int position) {
                // The first entry is no code.
                String code = position == 0 ? null : CallCenterManager.getInstance().getUnavailableCodeList().get(position - 1);
                // Null-aware comparison: switching between no code and a code, or between two
                // codes, saves; keeping the same code does not.
                if (code == null ? currentCode() != null : !code.equals(currentCode())) {
                    CallCenterManager.getInstance().setUnavailableCode(code);
                    new AgentTask(true).execute();
                }
            }
        });
        // The header is not selectable and takes the first list positions, which is why queue
        // positions are offset by the header count.
        getListView().addHeaderView(header, null, false);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        // A failed load leaves loaded false, so the list stays empty and ignores input.
        new AgentTask(false).execute();
    }

    /** The agent's code, known by its description in the code map; null when none. */
    private static String currentCode() {
        String description = CallCenterManager.getInstance().getUnavailableCodeDescription();
        // With duplicate descriptions, the first matching key in the map's iteration order is
        // returned.
        for (java.util.Map.Entry<String, String> entry : CallCenterManager.getInstance().getUnavailableCodesMap().entrySet()) {
            if (description != null && description.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (loaded) {
            // Positions count the header rows: with one header, clicking position 3 toggles queue
            // 2.
            CallCenterManager.getInstance().toggleQueueAvailability(position - l.getHeaderViewsCount());
            new AgentTask(true).execute();
        }
    }

    private void showAgentData() {
        CallCenterManager manager = CallCenterManager.getInstance();
        names.clear();
        ArrayList<CallCenterQueue> queues = manager.getCallCenterQueues();
        int offset = getListView().getHeaderViewsCount();
        for (int i = 0; i < queues.size(); i++) {
            names.add(queues.get(i).getDisplayName());
            getListView().setItemChecked(i + offset, queues.get(i).isAvailable());
        }
        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
        // An unknown state gives index -1, so the first entry is selected instead.
        acdState.setSelection(Math.max(states.indexOf(manager.getAgentAcdState()), 0));
        codeNames.clear();
        codeNames.add("");
        for (String code : manager.getUnavailableCodeList()) {
            codeNames.add(manager.getUnavailableCodesMap().get(code));
        }
        ((ArrayAdapter<?>) unavailableCode.getAdapter()).notifyDataSetChanged();
        // indexOf plus one gives the spinner position: for codes [A, B] with B current that is 2,
        // while no code or an unknown one gives -1 + 1 = 0, the empty entry.
        unavailableCode.setSelection(manager.getUnavailableCodeList().indexOf(currentCode()) + 1);
        codeLayout.setVisibility(manager.isUnavailableCodeEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * A spinner choice once the agent data is shown; the choices that only show the agent data
     * again equal it and save nothing.
     */
    private abstract class Selection implements AdapterView.OnItemSelectedListener {
        abstract void select(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (loaded) {
                select(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** Loads or saves the agent data off the UI thread, then shows it (the rolled back data after a refused save). */
    private final class AgentTask extends AsyncTask<Void, Void, Boolean> {
        private final boolean save;

        AgentTask(boolean save) {
            this.save = save;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs off the UI thread; the manager returns whether the server call succeeded.
            return save ? CallCenterManager.getInstance().saveAgentData() : CallCenterManager.getInstance().loadAgentData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The fragment may have been detached while the task ran; its views are then left
            // alone.
            if (!isAdded()) {
                return;
            }
            // A failed save still redraws, so the screen drops the refused edit; a failed load
            // shows nothing.
            if (result || save) {
                showAgentData();
                loaded = true;
            }
            if (!result) {
                ErrorDialogs.show(getActivity(), new XsiException());
            }
        }
    }
}
