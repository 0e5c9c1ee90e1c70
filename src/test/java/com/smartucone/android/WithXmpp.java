package com.smartucone.android;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.PrivateData;
import org.junit.Before;

/**
 * Base of the tests that also need Prosody (stubs/prosody/run.sh, port 5232 of the seed): another
 * Smack client plays the other user or another client of the same user, and the rosters start
 * empty.
 */
public abstract class WithXmpp extends WithXsiServer {

    /** Logs in a second client of a seeded user, e.g. ("bob", "bob-xmpp", "test"). */
    public static XMPPConnection connect(String user, String password, String resource) throws XMPPException {
        ConnectionConfiguration configuration = new ConnectionConfiguration("localhost", 5232, "example.com");
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(configuration);
        connection.connect();
        connection.login(user, password, resource);
        return connection;
    }

    /** An element of the code's private XML storage (namespace bsft-private-storage) with this content. */
    public static PrivateData privateData(final String element, final String content) {
        return new PrivateData() {
            public String getElementName() {
                return element;
            }

            public String getNamespace() {
                return "bsft-private-storage";
            }

            public String toXML() {
                return "<" + element + " xmlns=\"bsft-private-storage\">" + content + "</" + element + ">";
            }
        };
    }

    @Before
    public void emptyRosters() throws Exception {
        for (String[] user : new String[][] {{"alice", "alice-xmpp"}, {"bob", "bob-xmpp"}}) {
            XMPPConnection connection = connect(user[0], user[1], "reset");
            Roster roster = connection.getRoster();
            for (RosterEntry entry : roster.getEntries()) {
                roster.removeEntry(entry);
            }
            connection.disconnect();
        }
    }
}
