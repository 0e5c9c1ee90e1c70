package com.belrito.android.common.view.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.CallLogEntry;
import com.belrito.android.xsilibrary.directory.Contact;
import com.belrito.xmpp.android.b.entity.NamedEntry;

/**
 * Listener that keeps track of call, contact and stream updates.
 */
public interface CallEventListener {

    /**
     * Called when all calls, screens and streams must be cleared
     */
    void onAllCleared();

    /**
     * Called when there's a call update
     * 
     * @param call Call
     */
    void onCallUpdated(Call call);

    /**
     * Called when there's a XSI update
     *
     * @param entry CallLogEntry
     */
    void onXsiEvent(CallLogEntry entry);

    /**
     * Called when there's an XSI error
     * 
     * @param contact Contact
     */
    void onXsiError(Contact contact);

    /**
     * Called when there's an XMPP action
     * 
     * @param namedEntry NamedEntry
     */
    void onXmppAction(NamedEntry namedEntry);

    /**
     * Called when there's an chatbean action
     * 
     * @param chatBean ChatBean
     */
    void onContactAction(ChatBean chatBean);

    /**
     * Called on a screen session event.
     */
    void onScreenSessionStarted();

    /**
     * Called on a screen session event.
     */
    void onScreenSessionUpdated();

    /**
     * Called on a screen session event.
     */
    void onScreenSessionEnded();

}
