/*
 * Builds an XML string for an address book and writes it, AES-encrypted, to an app-private file.
 * toXml opens a contact_storage root and an addressbook element, then calls writeContacts,
 * writeGroups and writeFavourites in that order on one shared XmlSerializer, so their sections
 * appear in that order in the output. Each helper writes nothing when its list is empty.
 * saveAddressbook serializes through the address book's own toXML, encrypts the text and
 * overwrites the file only when TimestampStore reports a change. It then records the new timestamp
 * so the next save with the same timestamp can be skipped.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;
import android.text.TextUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

import com.belrito.android.log.Logger;
import com.belrito.android.xsilibrary.crypto.CryptoHelper;
import com.belrito.xmpp.android.b.entity.NamedEntry;

/**
 * A class designed to create the xml of an addressbook.
 * 
 */
public final class AddressbookWriter {
    //COMMUNICATION DETAILS OF A CONTACT
    private static final String COMMUNICATION = "communication";
    //A NAME OF A CONTACT IN THE ADDRESSBOOK
    private static final String DISPLAY_NAME = "display_name";
    /**
     * Attribute names written on the contact element and on each communication element;
     * CONTACT_TYPE serves both, as "type".
     */
    private static final String CONTACT_ID = "id";
    private static final String CONTACT_TYPE = "type";
    /**
     * Name passed to endTag when a contact is closed; it has to stay equal to the literal
     * "contact" given to startTag in writeContacts, or the serializer gets mismatched tags.
     */
    private static final String CONTACT_ATTR_TYPE = "contact";

    /**
     * Returns a valid xml representation of the given addressbook.
     * 
     * @param addressbook
     *            - the addressbook.
     * @return the valid xml presentation for the given addressbook.
     */
    public static String toXml(AddressBook addressbook, String timestamp) {
        // build xml tree
        String xml = null;
        // All output is buffered in memory and read back as one String once the document is
        // finished.
        StringWriter stringWriter = new StringWriter();
        XmlSerializer serializer = new XmlStreamSerializer();

        try {
            // The output target must be set before the first startTag, because every later write
            // goes to this writer.
            serializer.setOutput(stringWriter);
            serializer.startTag(null, "contact_storage");
            // The namespace is written as an ordinary attribute named xmlns, since every call here
            // passes a null namespace.
            serializer.attribute(null, "xmlns", "bsft-private-storage");

            // <addressbook>
            serializer.startTag(null, "addressbook");
            serializer.attribute(null, "version", "1.0");
            // The caller's timestamp is copied as given; schema-version is the book's integer
            // version, so version 3 gives schema-version="3".
            serializer.attribute(null, "timestamp", timestamp);
            serializer.attribute(null,
                    "schema-version", Integer.toString(addressbook.getVersion()));
            serializer.attribute(null,
                    "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.attribute(null,
                    "xsi:noNamespaceSchemaLocation", "contact_store.xsd");

            // Each helper only appends child elements, so this call order sets the order of the
            // contacts, groups and favourites sections in the output.
            writeContacts(addressbook, serializer);
            writeGroups(addressbook, serializer);
            writeFavourites(addressbook, serializer);

            serializer.endTag(null, "addressbook");
            serializer.endTag(null, "contact_storage");
            // The closing tags and flush must come before toString, or buffered output could be
            // missing from the result.
            serializer.endDocument();
            serializer.flush();

            stringWriter.close();
            xml = stringWriter.toString();

        } catch (Exception e) {
            Logger.logError("writeAddressbook exception",
                    "error occurred while creating xml file: " + e);
        }

        return xml;
    }

    /**
     * Writes the addressbook to the given private file when the private
     * storage has changed.
     * 
     * @param addressbook
     *            to be stored.
     */
    public static void saveAddressbook(Context context, AddressBook addressbook, String filename) {
        // The file is rewritten only when TimestampStore judges that this book's timestamp differs
        // from the one stored for this filename; otherwise nothing is written at all.
        if (TimestampStore.isPrivateStorageChanged(context, addressbook.getTimestamp(), filename)) {

            // The filename is also passed to the encryption helper, and the encrypted result is a
            // String that is written as bytes below.
            String contactFileAsString = CryptoHelper.encryptAes(context,
                    filename,
                    addressbook.toXML());

            FileOutputStream fos = null;
            try {
                // MODE_PRIVATE creates the file or replaces its contents, so each save overwrites
                // the previous address book entirely.
                fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // getBytes uses the platform default charset, so reading the file back must decode
                // with the same charset.
                fos.write(contactFileAsString.getBytes());

                // Store the timestamp of the contacts file
                TimestampStore.storePrivateStorageTimestamp(context, addressbook.getTimestamp(), filename);
            } catch (Exception e) {
                Logger.logError("writeAddressbook exception",
                        "error occurred while writing to file: " + e);
            } finally {
            	// If openFileOutput failed, fos is still null and close throws a
            	// NullPointerException, which the empty catch absorbs along with any other close
            	// error.
            	try {
					fos.close();
				} catch (Exception e) {
				}
            }

        }

    }

    /**
     * Writes a favourites section with one favourite element per member of the favourites group,
     * in the group's iteration order; it is skipped when the group has no members.
     */
    private static void writeFavourites(AddressBook addressbook, XmlSerializer mXmlSerializer) throws IOException {
        ContactGroup favouritesGroup = addressbook.getFavorites();
        // Copying the members into a list gives an index for each member, and that index is used
        // for the q value below.
        List<NamedEntry> favourites = new ArrayList<NamedEntry>(favouritesGroup.getMembers());

        if (!favourites.isEmpty()) {
            mXmlSerializer.startTag(null, "favourites");

            for (int index = 0; index < favourites.size(); index++) {
                mXmlSerializer.startTag(null, "favourite");
                mXmlSerializer.attribute(null,
                        "id", Integer.toString(favourites.get(index).getId()));
                // q is the 1-based position in the list, so three favourites get q="1", q="2" and
                // q="3".
                mXmlSerializer.attribute(null,
                        "q", Integer.toString(index + 1));
                mXmlSerializer.endTag(null, "favourite");
            }
            mXmlSerializer.endTag(null, "favourites");
        }
    }

    /**
     * Writes one group element per group, with its id, its version as q, and its display_name,
     * followed by one member element per member id. The section is left out when there are no
     * groups.
     */
    private static void writeGroups(AddressBook addressbook, XmlSerializer mXmlSerializer) throws IOException {
        ArrayList<ContactGroup> groups = new ArrayList<ContactGroup>(addressbook.getGroups());
        // <groups>
        if (!groups.isEmpty()) {

            mXmlSerializer.startTag(null, "groups");

            for (ContactGroup group : groups) {
                // <group>
                mXmlSerializer.startTag(null, "group");
                mXmlSerializer.attribute(null,
                        "id", Integer.toString(group.getId()));
                // For groups, q holds the group's version, unlike favourites, where q is a
                // position.
                mXmlSerializer.attribute(null,
                        "q", Integer.toString(group.getVersion()));
                // All attributes have to be written before the first member tag, because
                // XmlSerializer only accepts attributes right after startTag.
                mXmlSerializer.attribute(null,
                        "display_name", group.getDisplayName());

                // Only the member's id is written; names and numbers of members appear once, under
                // contacts.
                for (NamedEntry contact : group.getMembers()) {
                    // <member id="1"/>
                    mXmlSerializer.startTag(null, "member");
                    mXmlSerializer.attribute(null,
                            "id", Integer.toString(contact.getId()));
                    mXmlSerializer.endTag(null, "member");
                }

                // </group>
                mXmlSerializer.endTag(null, "group");
            }

            mXmlSerializer.endTag(null, "groups");
        }

    }

    /**
     * Writes a contact element per address book entry. First come its id and optional type
     * attributes, then one child element per non-empty text field and per non-empty address field,
     * then one communication element per number or identifier. Every entry must be a Contact, or
     * the cast fails and toXml returns null.
     */
    private static void writeContacts(AddressBook addressbook, XmlSerializer mXmlSerializer) throws IOException {
        // The entries are copied into a new list before iterating, and the contacts element is
        // only opened when that list is not empty.
        ArrayList<NamedEntry> rawContacts = new ArrayList<NamedEntry>(addressbook.getContacts());

        // <contacts>
        if (!rawContacts.isEmpty()) {
            mXmlSerializer.startTag(null, "contacts");

            for (NamedEntry rawContact : rawContacts) {
                // The cast is unchecked, so a NamedEntry that is not a Contact throws a
                // ClassCastException here.
                Contact contact = (Contact) rawContact;
                // <contact>
                mXmlSerializer.startTag(null, "contact");
                mXmlSerializer.attribute(null,
                        CONTACT_ID, Integer.toString(contact.getId()));

                // type
                if (!TextUtils.isEmpty(contact.getType())) {

                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, contact.getType());
                }

                // Each text field below becomes its own child element and is skipped when it is
                // null or empty, so absent fields leave no empty tags behind.
                String displayName = contact.getName();
                // <display_name>
                if (!TextUtils.isEmpty(displayName)) {
                    mXmlSerializer.startTag(null, DISPLAY_NAME);
                    mXmlSerializer.text(displayName);
                    // </display_name>
                    mXmlSerializer.endTag(null, DISPLAY_NAME);
                }

                String title = contact.getTitle();
                // <title>
                if (!TextUtils.isEmpty(title)) {
                    mXmlSerializer.startTag(null, "title");
                    mXmlSerializer.text(title);
                    // </title>
                    mXmlSerializer.endTag(null, "title");

                }

                String department = contact.getDepartment();
                // <department>
                if (!TextUtils.isEmpty(department)) {
                    mXmlSerializer.startTag(null, "department");
                    mXmlSerializer.text(department);
                    // </department>
                    mXmlSerializer.endTag(null, "department");

                }

                String firstName = contact.getFirstName();
                // <first_name>
                if (!TextUtils.isEmpty(firstName)) {
                    mXmlSerializer.startTag(null, "first_name");
                    mXmlSerializer.text(firstName);
                    // </first_name>
                    mXmlSerializer.endTag(null, "first_name");

                }

                String lastName = contact.getLastName();
                // <last_name>
                if (!TextUtils.isEmpty(lastName)) {
                    mXmlSerializer.startTag(null, "last_name");
                    mXmlSerializer.text(lastName);
                    // </last_name>
                    mXmlSerializer.endTag(null, "last_name");

                }

                String hgFirstName = contact.getHiraganaFirstName();
                // <hiragana_first_name>
                if (!TextUtils.isEmpty(hgFirstName)) {
                    mXmlSerializer.startTag(null, "hiragana_first_name");
                    mXmlSerializer.text(hgFirstName);
                    // </hiragana_first_name>
                    mXmlSerializer.endTag(null, "hiragana_first_name");

                }

                String hgLastName = contact.getHiraganaLastName();
                // <hiragana_last_name>
                if (!TextUtils.isEmpty(hgLastName)) {
                    mXmlSerializer.startTag(null, "hiragana_last_name");
                    mXmlSerializer.text(hgLastName);
                    // </hiragana_last_name>
                    mXmlSerializer.endTag(null, "hiragana_last_name");

                }

                String groupId = contact.getGroupId();
                // <group_id>
                if (!TextUtils.isEmpty(groupId)) {
                    mXmlSerializer.startTag(null, "group_id");
                    mXmlSerializer.text(groupId);
                    // </group_id>
                    mXmlSerializer.endTag(null, "group_id");

                }

                String email = contact.getEmail();
                // <email>
                if (!TextUtils.isEmpty(email)) {
                    mXmlSerializer.startTag(null, "email");
                    mXmlSerializer.text(email);
                    // </email>
                    mXmlSerializer.endTag(null, "email");

                }

                String web = contact.getWebsite();
                // <web>
                if (!TextUtils.isEmpty(web)) {
                    mXmlSerializer.startTag(null, "web");
                    mXmlSerializer.text(web);
                    // </web>
                    mXmlSerializer.endTag(null, "web");

                }

                // With no address, none of street, postal_code, city, region, country or location
                // is written; each one is also skipped on its own when it is empty.
                Address address = contact.getAddress();
                if (address != null) {
                    String street = address.getStreet();
                    // <street>
                    if (!TextUtils.isEmpty(street)) {
                        mXmlSerializer.startTag(null, "street");
                        mXmlSerializer.text(street);
                        // </street>
                        mXmlSerializer.endTag(null, "street");

                    }

                    String postalCode = address.getPostalCode();
                    // <postal_code>
                    if (!TextUtils.isEmpty(postalCode)) {
                        mXmlSerializer.startTag(null, "postal_code");
                        mXmlSerializer.text(postalCode);
                        // </postal_code>
                        mXmlSerializer.endTag(null, "postal_code");

                    }

                    String city = address.getCity();
                    // <city>
                    if (!TextUtils.isEmpty(city)) {
                        mXmlSerializer.startTag(null, "city");
                        mXmlSerializer.text(city);
                        // </city>
                        mXmlSerializer.endTag(null, "city");

                    }

                    String region = address.getRegion();
                    // <region>
                    if (!TextUtils.isEmpty(region)) {
                        mXmlSerializer.startTag(null, "region");
                        mXmlSerializer.text(region);
                        mXmlSerializer.endTag(null, "region");
                    }

                    String country = address.getCountry();
                    // <country>
                    if (!TextUtils.isEmpty(country)) {
                        mXmlSerializer.startTag(null, "country");
                        mXmlSerializer.text(country);
                        mXmlSerializer.endTag(null, "country");

                    }

                    String location = address.getLocation();
                    if (!TextUtils.isEmpty(location)) {
                        mXmlSerializer.startTag(null, "location");
                        mXmlSerializer.text(location);
                        mXmlSerializer.endTag(null, "location");

                    }
                }

                // The default number is matched by exact string equality against each work, sip,
                // home, mobile, conference, extension and other number, and each jid. A value such
                // as "100" therefore marks every entry equal to "100" as default, even across
                // categories.
                String defaultNumber = contact.getDefaultNumber();
                boolean defaultIsSet = false;

                // When the default is null or empty, no communication element gets default="true",
                // and equals is never called on a null default.
                if (!TextUtils.isEmpty(defaultNumber)) {
                    defaultIsSet = true;
                }

                // WorkPhones
                for (PhoneNumber workPhone : contact.getWorkPhones()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    // Attribute order for every communication element: type, then default, then
                    // pins for conference numbers, then source and sequence. The number text
                    // follows, after the last attribute.
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "work_phone");
                    if (defaultIsSet) {
                        if (defaultNumber.equals(workPhone.getNumber())) {
                            mXmlSerializer.attribute(null, "default", "true");
                        }
                    }
                    // source and sequence are optional and are written only when non-empty; each
                    // list below repeats this rule.
                    if (!TextUtils.isEmpty(workPhone.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", workPhone.getSource());
                    }
                    if (!TextUtils.isEmpty(workPhone.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", workPhone.getSequence());
                    }
                    // value
                    mXmlSerializer.text(workPhone.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // SipPhones
                for (PhoneNumber sipPhone : contact.getSipPhones()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    // Each category sets its own fixed type value here; the entry's own type field
                    // is used only for other numbers.
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "sip");
                    if (defaultIsSet) {
                        if (defaultNumber.equals(sipPhone.getNumber())) {
                            mXmlSerializer.attribute(null, "default", "true");
                        }
                    }

                    if (!TextUtils.isEmpty(sipPhone.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", sipPhone.getSource());
                    }
                    if (!TextUtils.isEmpty(sipPhone.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", sipPhone.getSequence());
                    }
                    // value
                    mXmlSerializer.text(sipPhone.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // HomePhones
                for (PhoneNumber homePhone : contact.getHomePhones()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "home_phone");
                    if (defaultIsSet) {
                        if (defaultNumber.equals(homePhone.getNumber())) {
                            mXmlSerializer.attribute(null, "default", "true");
                        }
                    }

                    if (!TextUtils.isEmpty(homePhone.getSource())) {
                        mXmlSerializer.attribute(null, "source", homePhone.getSource());
                    }
                    if (!TextUtils.isEmpty(homePhone.getSequence())) {
                        mXmlSerializer.attribute(null, "sequence", homePhone.getSequence());
                    }
                    // value
                    mXmlSerializer.text(homePhone.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // MobilePhones
                for (PhoneNumber mobilePhone : contact.getMobilePhones()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "mobile_phone");
                    if (defaultIsSet) {
                        if (defaultNumber.equals(mobilePhone.getNumber())) {
                            mXmlSerializer.attribute(null,
                                    "default", "true");
                        }
                    }
                    if (!TextUtils.isEmpty(mobilePhone.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", mobilePhone.getSource());
                    }
                    if (!TextUtils.isEmpty(mobilePhone.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", mobilePhone.getSequence());
                    }
                    // value
                    mXmlSerializer.text(mobilePhone.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // ConfNumbers
                for (PhoneNumber confNumber : contact.getConfNumbers()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "conference_number");
                    if (defaultIsSet) {
                        if (defaultNumber.equals(confNumber.getNumber())) {
                            mXmlSerializer.attribute(null,
                                    "default", "true");
                        }
                    }

                    // A conference number may carry pin1 and pin2 attributes, each written only
                    // when set, so a number with only a second PIN gets pin2 and no pin1.
                    String confPin = confNumber.getPinOne();
                    if (!TextUtils.isEmpty(confPin)) {
                        mXmlSerializer.attribute(null,
                                "pin1", confPin);
                    }
                    confPin = confNumber.getPinTwo();
                    if (!TextUtils.isEmpty(confPin)) {
                        mXmlSerializer.attribute(null,
                                "pin2", confPin);
                    }

                    if (!TextUtils.isEmpty(confNumber.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", confNumber.getSource());
                    }
                    if (!TextUtils.isEmpty(confNumber.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", confNumber.getSequence());
                    }
                    // value
                    mXmlSerializer.text(confNumber.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // ExtNumbers
                for (PhoneNumber extNumber : contact.getExtNumbers()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "extension_number");

                    if (defaultIsSet) {
                        if (defaultNumber.equals(extNumber.getNumber())) {
                            mXmlSerializer.attribute(null,
                                    "default", "true");
                        }
                    }

                    if (!TextUtils.isEmpty(extNumber.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", extNumber.getSource());
                    }
                    if (!TextUtils.isEmpty(extNumber.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", extNumber.getSequence());
                    }
                    // value
                    mXmlSerializer.text(extNumber.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // The single-valued entries bw_userid, pager and yahoo_id are written only when
                // present and never receive a default attribute, even when their value equals the
                // default number.
                PhoneNumber broadworksUserId = contact.getBwUserId();
                if (broadworksUserId != null) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "bw_userid");

                    if (!TextUtils.isEmpty(broadworksUserId.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", broadworksUserId.getSource());
                    }
                    if (!TextUtils.isEmpty(broadworksUserId.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", broadworksUserId.getSequence());
                    }
                    // value
                    mXmlSerializer.text(broadworksUserId.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                PhoneNumber pager = contact.getPager();
                if (pager != null) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "pager");

                    if (!TextUtils.isEmpty(pager.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", pager.getSource());
                    }
                    if (!TextUtils.isEmpty(pager.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", pager.getSequence());
                    }
                    // value
                    mXmlSerializer.text(pager.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                PhoneNumber yahooId = contact.getYahooId();
                if (yahooId != null) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "yahoo_id");

                    if (!TextUtils.isEmpty(yahooId.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", yahooId.getSource());
                    }
                    if (!TextUtils.isEmpty(yahooId.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", yahooId.getSequence());
                    }
                    // value
                    mXmlSerializer.text(yahooId.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // OtherNumbers
                for (PhoneNumber otherNumber : contact.getOtherNumbers()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    // Other numbers take their type attribute from the entry itself rather than
                    // from a fixed value.
                    mXmlSerializer.attribute(null, CONTACT_TYPE, otherNumber.getType());

                    if (defaultIsSet) {
                        if (defaultNumber.equals(otherNumber.getNumber())) {
                            mXmlSerializer.attribute(null, "default", "true");
                        }
                    }

                    if (!TextUtils.isEmpty(otherNumber.getSource())) {
                        mXmlSerializer.attribute(null,
                                "source", otherNumber.getSource());
                    }
                    if (!TextUtils.isEmpty(otherNumber.getSequence())) {
                        mXmlSerializer.attribute(null,
                                "sequence", otherNumber.getSequence());
                    }
                    // value
                    mXmlSerializer.text(otherNumber.getNumber());
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // Jids
                for (String jId : contact.getJids()) {
                    // <communication >
                    mXmlSerializer.startTag(null, COMMUNICATION);
                    mXmlSerializer.attribute(null,
                            CONTACT_TYPE, "jid");
                    // Jids are plain strings, so only the type and the optional default attribute
                    // are written, with no source or sequence.
                    if (defaultIsSet) {
                        if (defaultNumber.equals(jId)) {
                            mXmlSerializer.attribute(null,
                                    "default", "true");
                        }
                    }

                    // value
                    mXmlSerializer.text(jId);
                    // </communication >
                    mXmlSerializer.endTag(null, COMMUNICATION);
                }

                // </contact>
                mXmlSerializer.endTag(null, CONTACT_ATTR_TYPE);
            }

            // </contacts>
            mXmlSerializer.endTag(null, "contacts");
        }
    }
}
