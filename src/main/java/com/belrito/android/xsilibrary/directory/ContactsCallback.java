/*
 * Receives the outcome of directory requests: loaded or searched contact lists each arrive with
 * their directory name, and failures arrive as an XsiException.
 */
package com.belrito.android.xsilibrary.directory;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

public interface ContactsCallback {
	void onContactsLoaded(final ArrayList<Contact> contactsList, String directoryName);
	void onContactsSearched(final ArrayList<Contact> contactsList, String directoryName);
	void onError(final XsiException exception);
}
