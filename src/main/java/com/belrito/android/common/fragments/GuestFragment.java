package com.belrito.android.common.fragments;

import android.support.v4.app.Fragment;

/**
 * My Room guests. Holds the listener through which guest actions reach the activity.
 */
public class GuestFragment extends Fragment {

    /**
     * Guest actions handled by the activity.
     */
    public interface Listener {
        void copyGuestLink(String guestLinkData, String userName, String roomId, int action);
    }
}
