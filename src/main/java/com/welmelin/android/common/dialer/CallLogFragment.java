package com.welmelin.android.common.dialer;

import com.belrito.android.common.callbacks.CallLogChangedListener;
import com.belrito.android.common.callbacks.PairDispatcher;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.CallLogEntry;

import java.util.List;

/**
 * History tab: the call log, newest first; a tap shows the entry.
 */
public class CallLogFragment extends EntryListFragment<CallLogEntry> implements CallLogChangedListener {

    private boolean chooserMode;

    @Override
    protected List<CallLogEntry> loadEntries() {
        return CallController.getInstance().getCallLogs();
    }

    @Override
    protected String getTitle(CallLogEntry entry) {
        return entry.getDisplayName();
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
        entries.remove(entry);
        notifyChanged();
    }
}
