package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.invite.CallCenterManager;
import com.belrito.android.xsilibrary.core.CallCenterQueue;

import java.util.ArrayList;

/**
 * Call-center queues of the agent; a checked queue is one the agent is available in. A tap
 * toggles the queue and saves the agent data.
 */
public class CallCenterFragment extends ListFragment {

    private final ArrayList<String> names = new ArrayList<String>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        new AgentTask(false).execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CallCenterManager.getInstance().toggleQueueAvailability(position);
        new AgentTask(true).execute();
    }

    private void showQueues() {
        names.clear();
        ArrayList<CallCenterQueue> queues = CallCenterManager.getInstance().getCallCenterQueues();
        if (queues != null) {
            for (int i = 0; i < queues.size(); i++) {
                names.add(queues.get(i).getDisplayName());
                getListView().setItemChecked(i, queues.get(i).isAvailable());
            }
        }
        ((ArrayAdapter<?>) getListAdapter()).notifyDataSetChanged();
    }

    /** Loads or saves the agent data off the UI thread, then shows the queues. */
    private final class AgentTask extends AsyncTask<Void, Void, Boolean> {
        private final boolean save;

        AgentTask(boolean save) {
            this.save = save;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return save ? CallCenterManager.getInstance().saveAgentData() : CallCenterManager.getInstance().loadAgentData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isAdded() && result) {
                showQueues();
            }
        }
    }
}
