package com.belrito.xmpp.android.iq;

import org.jivesoftware.smack.s;

public abstract interface SessionConnectionListener extends s {
}
