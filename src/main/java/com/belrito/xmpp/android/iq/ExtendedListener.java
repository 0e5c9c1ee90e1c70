package com.belrito.xmpp.android.iq;

public interface ExtendedListener extends org.jivesoftware.a.b.d, org.jivesoftware.a.b.h, org.jivesoftware.a.b.k,
		org.jivesoftware.smack.m {

}
