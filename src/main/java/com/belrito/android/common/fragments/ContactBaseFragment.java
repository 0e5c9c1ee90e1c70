package com.belrito.android.common.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrito.android.common.activity.call.FocusFragment;
import com.belrito.android.common.callbacks.ObjectListener;
import com.belrito.android.common.view.listener.CallEventListener;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.DirectoryContact;
import com.belrito.xmpp.android.b.entity.NamedEntry;

import java.util.ArrayList;

/**
 * Base of the contact detail screens: remembers the shown entry, holds the call event listeners,
 * and tells the activity when the shown contact was deleted.
 */
public abstract class ContactBaseFragment extends FocusFragment {

    private final ArrayList<CallEventListener> callEventListeners = new ArrayList<CallEventListener>();

    /** The entry shown last: a NamedEntry, a DirectoryContact or a CallLogEntry. */
    private Object shownEntry;

    /** The view that takes the focus when nothing else should have it. */
    protected abstract View getFocusPoolView();

    /** Rebuilds the options menu of the screen. */
    public abstract void refreshMenu();

    @Override
    protected final View getDefaultFocusView() {
        return getFocusPoolView();
    }

    @Override
    public final void onFocusReady() {
        refreshMenu();
    }

    public final void addCallEventListener(CallEventListener listener) {
        if (!callEventListeners.contains(listener)) {
            callEventListeners.add(listener);
        }
    }

    protected final void onContactShown(NamedEntry contact) {
        shownEntry = contact;
    }

    protected final void onDirectoryContactShown(DirectoryContact contact) {
        shownEntry = contact;
    }

    protected final void onCallLogShown(CallLogEntry entry) {
        shownEntry = entry;
    }

    /**
     * Moves the focus to the focus pool, which also hides the soft keyboard.
     */
    protected final void closeActionLayout() {
        focusDefaultView();
    }

    protected final void clearViewFocus() {
        View root = getView();
        View focused = root != null ? root.findFocus() : null;
        if (focused != null) {
            focused.clearFocus();
        }
    }

    /**
     * Tells an activity that listens for objects that the shown entry is gone.
     */
    protected final void notifyContactDeleted() {
        FragmentActivity activity = getActivity();
        if (activity instanceof ObjectListener && shownEntry != null) {
            ((ObjectListener) activity).onObject(shownEntry);
            if (shownEntry instanceof NamedEntry) {
                ((ObjectListener) activity).onXmppEvent((NamedEntry) shownEntry);
            }
        }
    }
}
