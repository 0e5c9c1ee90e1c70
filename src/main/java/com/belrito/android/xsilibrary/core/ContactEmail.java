/*
 * Holds one contact email address with its label. Both are set in the constructor, there are no
 * setters, and the class is Serializable.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

public final class ContactEmail implements Serializable
{
	/** the email address */
	private String email;
	private String label;
	
	public ContactEmail(String email, String label) {
		this.email = email;
		this.label = label;
	}

	public String getLabel() {
		return this.label;
	}
	
	public String getEmail() {
		return this.email;
	}
}
