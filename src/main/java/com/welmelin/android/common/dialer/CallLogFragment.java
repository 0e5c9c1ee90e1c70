package com.welmelin.android.common.dialer;

import android.app.Activity;

import com.belrito.android.common.callbacks.CallLogChangedListener;
import com.belrito.android.common.callbacks.PairDispatcher;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.welmelin.android.common.util.ContactNames;

import java.util.List;

/**
 * History tab: the call logs of the server, newest first; a tap shows the entry, whose card may
 * remove it.
 */
public class CallLogFragment extends EntryListFragment<CallLogEntry> implements CallLogChangedListener {

    private boolean chooserMode;

    @Override
    protected List<CallLogEntry> loadEntries() {
        return CallController.getInstance().getCallLogs();
    }

    /** Shows the logs read last, then reads them from the server again and shows those. */
    @Override
    public void refresh() {
        super.refresh();
        new Thread("calllogs") {
            @Override
            public void run() {
                final Activity activity = getActivity();
                if (CallController.getInstance().fetchCallLogs() && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CallLogFragment.super.refresh();
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected String getTitle(CallLogEntry entry) {
        return ContactNames.getCallLogName(entry);
    }

    @Override
    protected String getSubtitle(CallLogEntry entry) {
        return entry.getDisplayNumber();
    }

    @Override
    protected void onEntryClicked(CallLogEntry entry) {
        if (getActivity() instanceof PairDispatcher) {
            ((PairDispatcher) getActivity()).showCallLogEntry(this, entry);
        }
    }

    public void addEntry(CallLogEntry entry) {
        entries.remove(entry);
        entries.add(0, entry);
        notifyChanged();
    }

    public void clearEntries() {
        entries.clear();
        notifyChanged();
    }

    /** In chooser mode a tap picks the entry's number for the pending call request (the activity decides). */
    public void setChooserMode(boolean chooserMode) {
        this.chooserMode = chooserMode;
    }

    @Override
    public void onCallLogRemoved(CallLogEntry entry) {
        CallController.getInstance().removeCallLog(entry);
        entries.remove(entry);
        notifyChanged();
    }
}
