/*
 * Is a Smack RosterListener and declares no methods of its own.
 */
package com.belrito.xmpp.android.iq;

import org.jivesoftware.smack.RosterListener;

public abstract interface SessionConnectionListener extends RosterListener {
}
