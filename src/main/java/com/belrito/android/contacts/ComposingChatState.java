/*
 * A chat-state extension announcing that the user is typing. toXML yields an empty composing
 * element in the chatstates namespace, for attaching to an outgoing message.
 */
package com.belrito.android.contacts;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Generates the composing chat state stanza.
 */
public final class ComposingChatState implements PacketExtension {

    @Override
    public String getElementName() {
        return "composing";
    }

    @Override
    public String getNamespace() {
        return "http://jabber.org/protocol/chatstates";
    }

    @Override
    public String toXML() {
        return "<" + getElementName()  + " xmlns=\"" + getNamespace() + "\"/>";
    }
}
