package com.belrito.xmpp.android.iq;

class ContactCardSection$1 implements ContactCard.FieldWriter {

	final ContactCard.ContactCardSection section;

	@Override
	public void write() {
		ContactCard.ContactCardSection.writeFields(section);
	}

	ContactCardSection$1(ContactCard.ContactCardSection section) {
		this.section = section;
	}
}
