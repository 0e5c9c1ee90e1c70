package com.belrito.android.xsilibrary.directory;

import java.io.Serializable;

/**
 * A phone number of a directory contact with its type (the address book's phone types: 2 mobile,
 * 3 work, 0 custom with its own label; -1 none, as in PhoneNumber) and its label.
 */
public final class DirectoryPhoneNumber implements Serializable {

	private final String number;
	private final int type;
	private final String label;

	public DirectoryPhoneNumber(String number, int type, String label) {
		this.number = number != null ? number : "";
		this.type = type;
		this.label = label != null ? label : "";
	}

	public String getNumber() {
		return number;
	}

	public int getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}
}
