package com.belrito.xmpp.android.iq;

class ContactCardSection$5 implements ContactCard.FieldWriter {

	final ContactCard.ContactCardSection section;

	@Override
	public void write() {
		ContactCard.ContactCardSection.writeField(section, "SIPURI",
				org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.sipUri));
		ContactCard.ContactCardSection.writeGroup(section, "CONF", new ContactCard.FieldWriter() {

			@Override
			public void write() {
				ContactCard.ContactCardSection.writeField(section, "CALL",
						org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.callUri));
				ContactCard.ContactCardSection.writeField(section, "CHAT",
						org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.chatUri));
				ContactCard.ContactCardSection.writeField(section, "WEBCOLLABURL",
						org.jivesoftware.smack.util.StringUtils.escapeForXML(section.this$0.webCollabUrl));
			}
		});
	}

	ContactCardSection$5(ContactCard.ContactCardSection section) {
		this.section = section;
	}
}
