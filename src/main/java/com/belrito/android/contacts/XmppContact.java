/*
 * Holds one roster contact: a lowercased JID in uri, a SIP URI, presence state, subscription type,
 * vCard, location and room ids. Equality and hashing depend only on uri, while ordering falls back
 * to the display label when uris differ. The SIP URI serves as both the key and the phone number,
 * so the key is not the value that equals compares.
 */
package com.belrito.android.contacts;

import android.text.TextUtils;
import java.util.Locale;
import com.belrito.xmpp.android.iq.XmppVCard;
import com.belrito.xmpp.android.b.entity.NamedEntry;

public final class XmppContact extends NamedEntry {

    protected String uri;
    protected String sipUri;
    protected int status;
    protected XmppVCard vCard;

    // -1000 marks a presence state that has not been received yet
    protected int xmppPresenceState = -1000;
    /**
     * Starting at "none" makes needsSubscription true for a new contact until a type is set.
     */
    protected String subscriptionType = "none";

    private UserLocation geolocation;
    private String myRoomId;
    private String myRoomCallId;

    protected String note;

    private boolean temporary = false;

    public final int getXmppPresenceState() {
        return this.xmppPresenceState;
    }

    public final void setXmppPresenceState(final int xmppPresenceState) {
        this.xmppPresenceState = xmppPresenceState;
        // A presence update also overwrites status, so status follows the latest presence until
        // setStatus is called afterwards.
        this.status = xmppPresenceState;
    }

    public final XmppVCard getVCard() {
        return this.vCard;
    }

    public final void setVCard(final XmppVCard vCard) {
        this.vCard = vCard;
    }

    public final boolean isPresenceUnset() {
        return this.xmppPresenceState == -1000;
    }

    public final boolean isSubscriptionToOrBoth() {
        // Matching ignores case; a null type gives false here, whereas needsSubscription treats
        // null or empty as needing a subscription.
        return "both".equalsIgnoreCase(this.subscriptionType) ||
                "to".equalsIgnoreCase(this.subscriptionType);
    }

    public final boolean needsSubscription() {
        return TextUtils.isEmpty(this.subscriptionType) ||
                "none".equalsIgnoreCase(this.subscriptionType) ||
                "from".equalsIgnoreCase(this.subscriptionType);
    }

    public final boolean isSubscriptionRequested() {
        return "requested".equalsIgnoreCase(this.subscriptionType);
    }

    @Override
    public final String getLabel() {
        // An empty or null name falls back to the JID.
        return !TextUtils.isEmpty(this.name) ? this.name : this.uri;
    }

    @Override
    public final int hashCode() {
        // A null uri hashes to 37; otherwise the result is 629 plus the uri's hash, so two
        // contacts that equals accepts always share a hash.
        int result = 37;
        if (null != uri) {
            result = 17 * 37 + uri.hashCode();
        }
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        boolean equals = false;
        if (obj instanceof XmppContact) {
            XmppContact contact = (XmppContact) obj;
            if (null == uri) {
                equals = contact.uri == null;
            } else {
                // The match is case-sensitive, which still works because setUri stores uris in
                // lowercase.
                equals = uri.equals(contact.uri);
            }
        }
        return equals;
    }

    @Override
    public final int compareTo(final Object object) {
        int compared = 0;
        if (!(object instanceof XmppContact)) {
            // Any object that is not a contact sorts before this one.
            compared = 1;
        } else {
            final XmppContact contact = (XmppContact) object;
            // Uris equal ignoring case give 0; otherwise labels decide. An empty own label sorts
            // first unless the other label is empty too, which gives 0.
            if (uri == null || !uri.equalsIgnoreCase(contact.uri)) {
                final String n1 = this.getLabel();
                final String n2 = contact.getLabel();
                if (TextUtils.isEmpty(n1)) {
                    if (!TextUtils.isEmpty(n2)) {
                        compared = -1;
                    }
                } else {
                    compared = n1.compareToIgnoreCase(n2);
                    if (compared == 0) {
                        // This breaks ties between labels that differ only in case. For example,
                        // "Bob" and "bob" give 0 ignoring case, then 'B' (66) minus 'b' (98) gives
                        // -32, so "Bob" sorts first.
                        compared = n1.compareTo(n2);
                    }
                }
            }
        }

        return compared;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("XMPPContact [");
        sb.append("URI=").append(uri);
        sb.append(", sipuri=").append(sipUri);
        sb.append(", name=").append(name);
        sb.append(", status=").append(status);
        sb.append(", subscriptionType=").append(this.subscriptionType);
        sb.append(", xmppPresenceState=").append(this.xmppPresenceState);
        sb.append(", myRoomId=").append(this.myRoomId);
        sb.append(", myRoomCallId=").append(this.myRoomCallId);
        sb.append("]");
        return sb.toString();
    }

    public final void setSubscriptionType(final String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public final void setGeolocation(final UserLocation geolocation) {
        this.geolocation = geolocation;
    }

    public final UserLocation getGeolocation() {
        return this.geolocation;
    }

    /** The callable address of the contact, its SIP URI. */
    @Override
    public final String getPhoneNumber() {
        return this.sipUri;
    }

    public final void setSipUri(final String sipUri) {
        this.sipUri = sipUri;
    }

    @Override
    public final String getKey() {
        // Lookups by key use the SIP URI, not the JID that equals uses.
        return this.sipUri;
    }

    public final String getJid() {
        return uri;
    }

    public final String getNote() {
        // A null note is returned as an empty string, so callers need no null check.
        return note != null ? note : "";
    }

    public final int getStatus() {
        return status;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setUri(String uri) {
        // Lowercasing with Locale.ROOT keeps equals and hashCode independent of the device locale;
        // a null argument throws a NullPointerException.
        this.uri = uri.toLowerCase(Locale.ROOT);
    }

    @Override
    public final boolean hasInvalidId() {
        // The id counts as invalid exactly while the contact is marked temporary.
        return temporary;
    }

    public final void setTemporary(boolean isTemp) {
        temporary = isTemp;
    }

    public final String getMyRoomId() {
        return this.myRoomId;
    }

    public final void setMyRoomId(final String myRoomId) {
        this.myRoomId = myRoomId;
    }

    public final String getMyRoomCallId() {
        return this.myRoomCallId;
    }

    public final void setMyRoomCallId(final String myRoomCallId) {
        this.myRoomCallId = myRoomCallId;
    }
}
