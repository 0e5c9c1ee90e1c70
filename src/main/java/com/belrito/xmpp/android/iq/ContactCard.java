/*
 * Serves both as the vcard-temp request for a contact's card and as the parsed result. load sends
 * an empty ContactCard to the user and waits for a reply with the same packet id. It then copies
 * the wanted fields from Smack's VCard into a new ContactCard. getChildElementXML builds the vCard
 * element through ContactCardSection: CardWriter calls writeFields, which emits scalar fields with
 * writeField, nested groups with writeGroup and FieldWriter callbacks, and phones and emails with
 * their own helpers. The package-visible fields are the state these writers read.
 */
package com.belrito.xmpp.android.iq;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The vcard-temp IQ of a contact (XEP-0054 fields plus SIPURI, CONF and the own room and call
 * ids). Fields are package-visible for the ContactCardSection writers.
 */
public final class ContactCard extends org.jivesoftware.smack.packet.IQ {

    /** Writes the content of one element. */
    interface FieldWriter {
        /**
         * Called by writeGroup between the group's opening and closing tags.
         */
        void write();
    }

    /** Builds the XML of one card; its nested writers write its groups. */
    static final class ContactCardSection {
        /**
         * The nested writers read values from card; all output goes to xml through the static
         * helpers.
         */
        final ContactCard card;
        private final StringBuilder xml;

        ContactCardSection(ContactCard card, StringBuilder xml) {
            this.card = card;
            this.xml = xml;
        }

        /**
         * Output order is FN, N, ORG, home phones, work phones, emails, SIPURI, CONF, OWNROOMID,
         * OWNCALLID, then other fields. The maps are HashMaps, so entries within one map come out
         * in no fixed order.
         */
        static void writeFields(ContactCardSection section) {
            ContactCard card = section.card;
            writeField(section, "FN", escape(card.name));
            writeGroup(section, "N", new NameWriter(section));
            writeGroup(section, "ORG", new OrgWriter(section));
            // The map key becomes an empty type element and the value the number. For example,
            // VOICE mapped to 555 gives <TEL><HOME/><VOICE/><NUMBER>555</NUMBER></TEL>.
            for (Map.Entry<String, String> phone : card.homePhones.entrySet()) {
                writePhone(section, "HOME", phone.getKey(), phone.getValue());
            }
            for (Map.Entry<String, String> phone : card.workPhones.entrySet()) {
                writePhone(section, "WORK", phone.getKey(), phone.getValue());
            }
            writeEmail(section, "HOME", card.emailHome);
            writeEmail(section, "WORK", card.emailWork);
            new SipConfWriter(section).write();
            writeField(section, "OWNROOMID", escape(card.encodedOwnRoomId));
            writeField(section, "OWNCALLID", escape(card.encodedOwnCallId));
            // Keys are written as tag names without escaping; only the values are escaped.
            for (Map.Entry<String, String> field : card.otherFields.entrySet()) {
                writeField(section, field.getKey(), escape(field.getValue()));
            }
        }

        /** Writes nothing for an empty value. */
        static void writeField(ContactCardSection section, String tag, String escapedValue) {
            // For example, tag FN with value A&amp;B gives <FN>A&amp;B</FN>, while null or an
            // empty string writes nothing.
            if (escapedValue != null && escapedValue.length() > 0) {
                section.xml.append('<').append(tag).append('>').append(escapedValue)
                        .append("</").append(tag).append('>');
            }
        }

        /**
         * Unlike writeField, always writes both tags, so a card with no name parts still writes
         * <N></N>.
         */
        static void writeGroup(ContactCardSection section, String tag, FieldWriter writer) {
            section.xml.append('<').append(tag).append('>');
            writer.write();
            section.xml.append("</").append(tag).append('>');
        }

        private static void writePhone(ContactCardSection section, String location, String type, String number) {
            // Null numbers are skipped; load can store one when the vCard lacks a VOICE number.
            if (number != null && number.length() > 0) {
                section.xml.append("<TEL><").append(location).append("/><").append(type).append("/><NUMBER>")
                        .append(escape(number)).append("</NUMBER></TEL>");
            }
        }

        private static void writeEmail(ContactCardSection section, String location, String address) {
            if (address != null && address.length() > 0) {
                section.xml.append("<EMAIL><").append(location).append("/><INTERNET/><USERID>")
                        .append(escape(address)).append("</USERID></EMAIL>");
            }
        }

        /**
         * Uses Smack's StringUtils to escape characters that are special in XML.
         */
        private static String escape(String value) {
            return org.jivesoftware.smack.util.StringUtils.escapeForXML(value);
        }

        /**
         * The top-level writer that getChildElementXML starts from.
         */
        static class CardWriter implements ContactCard.FieldWriter {

            final ContactCard.ContactCardSection section;

            @Override
            public void write() {
                ContactCard.ContactCardSection.writeFields(section);
            }

            CardWriter(ContactCard.ContactCardSection section) {
                this.section = section;
            }
        }

        static class SipConfWriter implements ContactCard.FieldWriter {

            final ContactCard.ContactCardSection section;

            @Override
            public void write() {
                ContactCard.ContactCardSection.writeField(section, "SIPURI",
                        org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.sipUri));
                // CONF is always written. load never sets callUri, chatUri or webCollabUrl, so a
                // loaded card writes an empty CONF.
                ContactCard.ContactCardSection.writeGroup(section, "CONF", new ContactCard.FieldWriter() {

                    @Override
                    public void write() {
                        ContactCard.ContactCardSection.writeField(section, "CALL",
                                org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.callUri));
                        ContactCard.ContactCardSection.writeField(section, "CHAT",
                                org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.chatUri));
                        ContactCard.ContactCardSection.writeField(section, "WEBCOLLABURL",
                                org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.webCollabUrl));
                    }
                });
            }

            SipConfWriter(ContactCard.ContactCardSection section) {
                this.section = section;
            }
        }

        static class OrgWriter implements ContactCard.FieldWriter {

            final ContactCard.ContactCardSection section;

            @Override
            public void write() {
                ContactCard.ContactCardSection.writeField(section, "ORGNAME",
                        org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.orgName));
                ContactCard.ContactCardSection.writeField(section, "ORGUNIT",
                        org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.orgUnit));
            }

            OrgWriter(ContactCard.ContactCardSection section) {
                this.section = section;
            }
        }

        static class NameWriter implements ContactCard.FieldWriter {

            final ContactCard.ContactCardSection section;

            @Override
            public void write() {
                ContactCard.ContactCardSection.writeField(section, "FAMILY",
                        org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.familyName));
                ContactCard.ContactCardSection.writeField(section, "GIVEN",
                        org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.givenName));
                ContactCard.ContactCardSection.writeField(section, "MIDDLE",
                        org.jivesoftware.smack.util.StringUtils.escapeForXML(section.card.middleName));
            }

            NameWriter(ContactCard.ContactCardSection section) {
                this.section = section;
            }
        }
    }

    /**
     * Null until load or other package code sets them; the writers skip null and empty values.
     */
    String name;
    String familyName;
    String givenName;
    String middleName;
    String orgName;
    String orgUnit;
    String emailHome;
    String emailWork;
    String sipUri;
    String callUri;
    String chatUri;
    String webCollabUrl;
    String encodedOwnRoomId;
    String encodedOwnCallId;
    /**
     * Keyed by TEL type, such as VOICE. The maps are final and filled in place.
     */
    final Map<String, String> homePhones = new HashMap<String, String>();
    final Map<String, String> workPhones = new HashMap<String, String>();
    final Map<String, String> otherFields = new HashMap<String, String>();

    /**
     * Asks the server for the card of user. Smack's vcard-temp provider reads the reply; a reply
     * without a vCard gives an empty card.
     */
    public static ContactCard load(Connection connection, String user) throws XMPPException {
        // A fresh, empty card serves as the request, so its body is a vCard with only empty N, ORG
        // and CONF groups.
        ContactCard request = new ContactCard();
        request.setTo(user);
        // Created before sending, so a reply that arrives at once is still caught by its packet
        // id.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
        IQ reply;
        try {
            connection.sendPacket(request);
            // nextResult returns null when the reply timeout passes, which leads to the
            // no-response exception below.
            reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            // Runs in finally, so the collector is removed even if sending throws.
            collector.cancel();
        }
        if (reply == null) {
            throw new XMPPException("No response from the server.");
        } else if (reply.getType() == IQ.Type.ERROR) {
            throw new XMPPException(reply.getError());
        }
        // The result is a new card, not the request.
        ContactCard card = new ContactCard();
        if (reply instanceof VCard) {
            VCard vCard = (VCard) reply;
            card.name = vCard.getField("FN");
            card.givenName = vCard.getFirstName();
            card.middleName = vCard.getMiddleName();
            card.familyName = vCard.getLastName();
            card.orgName = vCard.getOrganization();
            card.orgUnit = vCard.getOrganizationUnit();
            // Put even when the number is null, so the key VOICE can map to null. getPhoneNumber
            // then returns null and writePhone skips it.
            card.homePhones.put("VOICE", vCard.getPhoneHome("VOICE"));
            card.workPhones.put("VOICE", vCard.getPhoneWork("VOICE"));
            card.emailHome = vCard.getEmailHome();
            card.emailWork = vCard.getEmailWork();
            card.sipUri = vCard.getField("SIPURI");
            card.encodedOwnRoomId = vCard.getField("OWNROOMID");
            card.encodedOwnCallId = vCard.getField("OWNCALLID");
            // PRODID is the only entry load puts in otherFields, and its value can be null.
            card.otherFields.put("PRODID", vCard.getField("PRODID"));
        }
        return card;
    }

    @Override
    public String getChildElementXML() {
        // For example, a card with only name Ann gives <vCard
        // xmlns='vcard-temp'><FN>Ann</FN><N></N><ORG></ORG><CONF></CONF></vCard>.
        StringBuilder xml = new StringBuilder("<vCard xmlns='vcard-temp'>");
        new ContactCardSection.CardWriter(new ContactCardSection(this, xml)).write();
        return xml.append("</vCard>").toString();
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return givenName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getLastName() {
        return familyName;
    }

    public String getOrganization() {
        return orgName;
    }

    public String getOrganizationUnit() {
        return orgUnit;
    }

    /** Home number of the given TEL type (VOICE, FAX...). */
    public String getPhoneNumber(String type) {
        // Returns null for a type with no entry and for a type stored with a null number.
        return homePhones.get(type);
    }

    /** Work number of the given TEL type. */
    public String getPhoneLabel(String type) {
        // Reads workPhones, the work counterpart of getPhoneNumber.
        return workPhones.get(type);
    }

    public String getEmailHome() {
        return emailHome;
    }

    public String getEmailWork() {
        return emailWork;
    }

    public String getSipUri() {
        return sipUri;
    }

    /**
     * Reads otherFields; after load, only PRODID can be present.
     */
    public String getProperty(String field) {
        return otherFields.get(field);
    }

    public String getEncodedOwnRoomId() {
        return encodedOwnRoomId;
    }

    public String getEncodedOwnCallId() {
        return encodedOwnCallId;
    }
}
