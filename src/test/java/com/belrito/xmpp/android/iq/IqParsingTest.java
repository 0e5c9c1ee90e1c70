/*
 * Feeds each IQ provider XML positioned the way Smack's packet reader hands it over: at the start
 * tag of the child element. The call presence rules are written by CallPresenceRulesIq and read
 * back by their provider; the user info extension is written by the session class and read by
 * Smack's generic extension parser. The guest query and unique room name are parsed from literal
 * server stanzas.
 */
package com.belrito.xmpp.android.iq;

import static org.junit.Assert.assertEquals;

import com.belrito.xmpp.android.b.session.ConnectionConfig;

import java.io.StringReader;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The IQ providers parse what the server sends, as Smack's packet reader hands it to them. */
@RunWith(RobolectricTestRunner.class)
public class IqParsingTest {

    /**
     * Skips ahead until the parser stands on the start tag of the named element, which is where a
     * provider expects to begin reading.
     */
    private static XmlPullParser at(String xml, String element) throws Exception {
        XmlPullParser parser = new MXParser();
        // Namespace processing is on, as in Smack's packet reader, so element names reach the
        // providers without prefixes.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        while (!(parser.getEventType() == XmlPullParser.START_TAG && element.equals(parser.getName()))) {
            parser.next();
        }
        return parser;
    }

    @Test
    public void callPresenceRulesRoundTrip() throws Exception {
        PresenceRule busy = new PresenceRule();
        busy.setPresence("busy");
        busy.setAction("forward");
        busy.setParam("+15550100");
        // The away rule has no param, which the check at the end relies on.
        PresenceRule away = new PresenceRule();
        away.setPresence("away");
        away.setAction("voicemail");
        ArrayList<PresenceRule> rules = new ArrayList<PresenceRule>();
        rules.add(busy);
        rules.add(away);
        CallPresenceRulesIq sent = new CallPresenceRulesIq();
        sent.setRules(rules);

        // The IQ's own child element XML is parsed back, so this is a round trip through the
        // writer and the reader.
        String xml = sent.getChildElementXML();
        CallPresenceRulesIq read = (CallPresenceRulesIq) new CallPresenceRulesProvider().parseIQ(at(xml, "cpr"));

        // Both rules come back in the order they were set.
        assertEquals(2, read.getRules().size());
        assertEquals("busy", read.getRules().get(0).getPresence());
        assertEquals("forward", read.getRules().get(0).getAction());
        assertEquals("+15550100", read.getRules().get(0).getParam());
        assertEquals("voicemail", read.getRules().get(1).getAction());
        // A rule without a param writes no param field.
        assertEquals(-1, xml.indexOf("voicemail</value></field><field var='param'>"));
    }

    /** The user info that each presence carries (XmppSession.UserInfoExtension), read as a contact's client reads it. */
    @Test
    public void userInfoWithAnAmpersandInTheName() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        // The ampersand must be escaped when the extension is written, or parsing the XML back
        // would fail.
        config.setFirstName("Ann & Co");
        config.setLastName("Archer");
        String xml = new XmppSession.UserInfoExtension(null, config).toXML();
        // No provider is registered here for this element and namespace, so Smack's generic parser
        // returns a DefaultPacketExtension with a value for each child element by name.
        DefaultPacketExtension read = (DefaultPacketExtension) PacketParserUtils.parsePacketExtension(
                "x", "urn:xmpp:belrito:userinfo", at(xml, "x"));
        assertEquals("Ann & Co", read.getValue("firstname"));
        assertEquals("Archer", read.getValue("lastname"));
    }

    @Test
    public void guestQueryFromServer() throws Exception {
        // The newlines and spaces between child elements check that the provider skips whitespace
        // text.
        String xml = "<iq type='set'><query xmlns='urn:xmpp:belrito:guestclient:query'>"
                + "<firstname>Ann</firstname>\n <lastname>O&amp;Brien</lastname>"
                + "<mucroom>room1@conference.localhost</mucroom><timeout>30</timeout>\n</query></iq>";
        GuestQueryIq iq = (GuestQueryIq) new GuestQueryProvider().parseIQ(at(xml, "query"));

        assertEquals("Ann", iq.getFirstName());
        assertEquals("O&amp;Brien", iq.getLastName());
        assertEquals("room1@conference.localhost", iq.getRoomId());
        // The timeout text is read back as the number 30.
        assertEquals(30, iq.getTimeout());
    }

    @Test
    public void uniqueRoomName() throws Exception {
        String xml = "<iq type='result'><unique xmlns='http://jabber.org/protocol/muc#unique'>"
                + "6d9423a55f499b29ad20bf7b2bdea4f4b885ead1</unique></iq>";
        // The content of the unique element is returned unchanged.
        UniqueIq iq = (UniqueIq) new UniqueIqProvider().parseIQ(at(xml, "unique"));

        assertEquals("6d9423a55f499b29ad20bf7b2bdea4f4b885ead1", iq.getUnique());
    }
}
