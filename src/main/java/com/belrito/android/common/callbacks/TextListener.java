package com.belrito.android.common.callbacks;

/**
 * Lister for notifying name changes.
 */
public interface TextListener {

    /**
     * Fires when an e-mail address was clicked.
     *
     * @param emailAddress the address.
     */
    void onEmailClicked(String emailAddress);
}
