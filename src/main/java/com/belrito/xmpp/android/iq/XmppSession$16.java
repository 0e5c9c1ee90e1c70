package com.belrito.xmpp.android.iq;

import com.belrito.xmpp.android.b.session.ConnectionConfig;

    /**
     * Extension element x in urn:xmpp:belrito:userinfo carrying the configured first and last
     * name.
     */
    final class XmppSession$16 implements org.jivesoftware.smack.packet.PacketExtension
    {
        final XmppSession session;
        final ConnectionConfig config;

        XmppSession$16(XmppSession xmppsession, ConnectionConfig connectionconfig)
        {
            super();
            session = xmppsession;
            config = connectionconfig;
        }

        public final String getElementName()
        {
            return "x";
        }

        public final String getNamespace()
        {
            return "urn:xmpp:belrito:userinfo";
        }

        public final String toXML()
        {
            // The element name and namespace must match getElementName() and getNamespace(). A
            // null name is written as the text "null".
            return (new StringBuilder("<x xmlns=\"urn:xmpp:belrito:userinfo\"><firstname>")).append(org.jivesoftware.smack.util.StringUtils.escapeForXML(config.getFirstName())).append("</firstname><lastname>").append(org.jivesoftware.smack.util.StringUtils.escapeForXML(config.getLastName())).append("</lastname></x>").toString();
        }
    }

// END OF XmppSession$16.java
