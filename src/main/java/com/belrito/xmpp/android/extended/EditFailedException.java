/*
 * Checked exception with no message or cause, thrown to signal that an edit failed.
 */
package com.belrito.xmpp.android.extended;

public class EditFailedException extends Exception {

	public EditFailedException() {
	}
}
