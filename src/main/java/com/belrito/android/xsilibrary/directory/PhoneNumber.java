/*
 * Holds one phone number with a numeric type and a label and offers no setters; equals and
 * hashCode rest on the number alone, with null and empty treated alike.
 */
package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import java.io.Serializable;

public final class PhoneNumber implements Serializable {
	
    private String number;
	private int type;
	private String label;
	
	/**
	 * The empty form uses type -1 and empty strings; Contact returns it when it has no number to
	 * offer.
	 */
	public PhoneNumber()
	{
		this.number = "";
		this.type = -1;
		this.label = "";
	}
	
	public PhoneNumber(String number, int type, String label)
	{
		this.number = number;
		this.type = type;
		// A null label is stored as "", so getLabel does not return null after this constructor;
		// the number is kept as given, null included.
		this.label = (null != label) ? label : "";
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
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		
		if (!(o instanceof PhoneNumber))
		{
			return false;
		}
		
		PhoneNumber otherP = (PhoneNumber)o;
		
		String ourNumber = this.number;
		String theirNumber = otherP.number;
		
		// Type and label are ignored, so a work entry and a mobile entry with the same digits are
		// equal.
		return (TextUtils.isEmpty(ourNumber) && TextUtils.isEmpty(theirNumber) ||
				(!TextUtils.isEmpty(ourNumber) && ourNumber.equals(theirNumber)));
	}
	
	@Override
	public int hashCode()
	{
		int returnNumber = 2409;
		// Null and empty numbers hash alike, matching equals.
		returnNumber += TextUtils.isEmpty(this.number) ? 0 : this.number.hashCode();
		return returnNumber;
	}

	

}
