package com.belrito.xmpp.android.extended;

import org.xmlpull.mxp1_serializer.MXSerializer;

/**
 * The XmlSerializer that writes the address book: the stream serializer of the XML pull library
 * that Smack reads its stream with.
 */
public final class XmlStreamSerializer extends MXSerializer {
}
