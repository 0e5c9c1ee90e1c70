package com.belrito.xmpp.android.iq;

class ContactCardSection$7 implements ContactCard.FieldWriter {

	final ContactCard.ContactCardSection section;

	@Override
	public void write() {
		ContactCard.ContactCardSection.writeField(section, "FAMILY",
				org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.familyName));
		ContactCard.ContactCardSection.writeField(section, "GIVEN",
				org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.givenName));
		ContactCard.ContactCardSection.writeField(section, "MIDDLE",
				org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.middleName));
	}

	ContactCardSection$7(ContactCard.ContactCardSection section) {
		this.section = section;
	}
}
