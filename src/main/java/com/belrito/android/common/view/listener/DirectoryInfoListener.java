package com.belrito.android.common.view.listener;

/**
 * Receives clicks on the details of a directory contact.
 */
public interface DirectoryInfoListener {

    void onEmailClicked(String emailAddress);
}
