package com.belrito.xmpp.android.iq;

class ContactCardSection$6 implements ContactCard.FieldWriter {

	final ContactCard.ContactCardSection section;

	@Override
	public void write() {
		ContactCard.ContactCardSection.writeField(section, "ORGNAME",
				org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.orgName));
		ContactCard.ContactCardSection.writeField(section, "ORGUNIT",
				org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.orgUnit));
	}

	ContactCardSection$6(ContactCard.ContactCardSection section) {
		this.section = section;
	}
}
