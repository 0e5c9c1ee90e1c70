package com.belrito.android.contacts;

import java.util.ArrayList;

import com.belrito.xmpp.android.iq.PresenceRule;

/**
 * Callbacks for room participant changes; the participants arrive as presence rules.
 */
public interface ParticipantListener {

    /**
     * Gets a list of participants of the room.
     * @param participants Participants list
     */
    void onParticipantsUpdated(ArrayList<PresenceRule> participants);

    /**
     * Refreshes the fragment.
     */
    void onRefresh();
}
