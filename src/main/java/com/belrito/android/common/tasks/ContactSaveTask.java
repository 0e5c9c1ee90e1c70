package com.belrito.android.common.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.belrito.android.common.callbacks.NameListener;
import com.belrito.android.common.view.listener.Refreshable;
import com.belrito.android.log.Logger;
import com.belrito.xmpp.android.extended.Contact;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Saves an address book contact and subscribes to its chat address in the background. The
 * listener is refreshed when the save is done; the callback hears when a buddy was added.
 */
public final class ContactSaveTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = Logger.getClassTag(ContactSaveTask.class);

    private final Contact contact;
    private final String jid;
    private Refreshable listener;
    private NameListener callback;

    /**
     * Saves an edited address book contact.
     */
    public ContactSaveTask(Activity activity, Contact contact) {
        this.contact = contact;
        this.jid = null;
    }

    /**
     * Saves a new address book contact and subscribes to its chat address when one is given.
     */
    public ContactSaveTask(Activity activity, String messagingId, String displayName, String homeNumber,
            String conferenceNumber, String conferencePin1, String conferencePin2, String website,
            int contactId, boolean conferenceMode) {
        contact = new Contact();
        contact.setName(displayName);
        if (!TextUtils.isEmpty(messagingId)) {
            contact.addJid(messagingId);
        }
        if (!TextUtils.isEmpty(homeNumber)) {
            contact.addHomePhone(homeNumber);
        }
        if (!TextUtils.isEmpty(conferenceNumber)) {
            contact.addConfNumber(conferenceNumber, conferencePin1, conferencePin2);
        }
        contact.setWebsite(website);
        if (contactId != -1) {
            contact.setId(contactId);
        }
        if (conferenceMode) {
            contact.setType("conference");
        }
        jid = messagingId;
    }

    /**
     * Adds a chat buddy; the name is kept with its address book entry when given.
     */
    public ContactSaveTask(Activity activity, String jid, String name) {
        this.jid = jid;
        if (TextUtils.isEmpty(name)) {
            contact = null;
        } else {
            contact = new Contact();
            contact.setName(name);
            contact.addJid(jid);
        }
    }

    public void setListener(Refreshable listener) {
        this.listener = listener;
    }

    public void setCallback(NameListener callback) {
        this.callback = callback;
    }

    public void abort() {
        cancel(true);
        release();
    }

    /**
     * Drops the listener and callback so the task does not hold its screen.
     */
    public void release() {
        listener = null;
        callback = null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        try {
            if (contact != null) {
                app.getContactManager().updateExtendedContact(contact);
            }
            if (!TextUtils.isEmpty(jid)) {
                app.getXmppService().subscribe(jid);
            }
            return Boolean.TRUE;
        } catch (RuntimeException e) {
            Logger.logException(TAG, "contact save failed", e);
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (saved.booleanValue() && callback != null && !TextUtils.isEmpty(jid)) {
            callback.onBuddyAdded();
        }
        if (listener != null) {
            listener.refresh();
        }
    }
}
