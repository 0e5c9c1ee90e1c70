/*
 * Holds one directory entry's identity, name, address and phone fields, and derives a primary
 * number, a group display name and a lookup key from them. Numbers are picked in the order number,
 * extension, mobile, except for group entries, which use the stored localNumber instead. Equality
 * and hashing use six fields (display name, extension, contact id, impId, number, mobile) and
 * treat null and empty as the same, while sorting uses the display name alone.
 */
package com.belrito.android.xsilibrary.directory;

import android.text.TextUtils;

import com.belrito.android.log.NumberFormatter;
import com.belrito.android.xsilibrary.core.ContactEmail;

import java.io.Serializable;
import java.util.ArrayList;

public class Contact implements Serializable, Cloneable, Comparable {
	private String contactId;
	private String yahooId;
	private String emailAddress;
	private String addressLine1;
	private String addressLine2;
	private String zip;
	private String department;

	private String displayName;
	
	private String firstName;
	private String lastName;

	private String personalNumber;
	
	private String number;
	private String extension;
	private String mobile;
	private String pager;
	private String location;
	private String city;
	private String country;
	private String title;
	private String state;
	private String groupFirstName;
	private String groupLastName;
	private String groupId;

	/**
	 * Holds 0 by default and is set to 2 only by markAsGroup; no member here sets it back.
	 */
	private int kind; //Captures whether the entry is a group or not.
	
	private String impId;
	
	private String roomId; //Conference Room ID.
	private String bridgeId; //Conference Bridge ID.
	
	private ArrayList<ContactEmail> emailAddresses;
	
	/**
	 * Starts as an empty PhoneNumber so a group entry has a number object before setLocalNumber is
	 * called; getPrimaryNumber dereferences it for groups, so it must stay non-null there.
	 */
	private PhoneNumber localNumber = new PhoneNumber();
	
	/**
	 * A null display name is read as empty; a non-Contact argument throws ClassCastException, and
	 * contacts that differ only in other fields compare as 0 even when equals says false.
	 */
	public int compareTo(Object contactObject){
		Contact contact = (Contact) contactObject;

		String myContactName = this.displayName == null ? "" : this.displayName;
		String otherContactName = contact.displayName == null ? "" : contact.displayName;
		
		return myContactName.compareTo(otherContactName);


	}
	
	
	public String getRoomId() {
		return roomId;
	}


	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}


	public String getBridgeId() {
		return bridgeId;
	}


	public void setBridgeId(String bridgeId) {
		this.bridgeId = bridgeId;
	}


	public PhoneNumber getLocalNumber()
	{
		return localNumber;
	}

	public void setPersonalNumber(String personalNumber) {
		this.personalNumber = personalNumber;
	}
	
	public String getNumber() {
		return number;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getExtension() {
		return extension;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return displayName;
	}

	public void setNumber(String number) {
		this.number = number;
	}


	// Phone type 3 is a work number, 2 a mobile number.
	public PhoneNumber getPrimaryPhone()
	{
		
		// For a group this returns the stored localNumber object itself; otherwise the first
		// non-empty of number, extension and mobile is formatted into a new PhoneNumber with an
		// empty label, e.g. an empty number and extension "1234" give a type-3 entry built from
		// the formatted extension.
		return (isGroup()) ? localNumber :
			((!TextUtils.isEmpty(number)) ? new PhoneNumber(NumberFormatter.format(number),
					3, null) :
					((!TextUtils.isEmpty(extension)) ? new PhoneNumber(NumberFormatter.format(extension), 3, null) :
						((!TextUtils.isEmpty(mobile)) ? new PhoneNumber(NumberFormatter.format(mobile),2,null) : new PhoneNumber())));
	}


	public void setExtension(String extension) {
		this.extension = extension;
	}

	/**
	 * Makes the same choice as getPrimaryPhone but returns only the string, and returns "" when
	 * all three fields are empty, which getUniqueKey takes as having no number.
	 */
	public String getPrimaryNumber()
	{
		//The order of checking is number, extension, mobile.
		//Make sure that it is sanitized at the end.

		String phone = (isGroup()) ? localNumber.getNumber() :
			((!TextUtils.isEmpty(number))  ? NumberFormatter.format(number) :
				((!TextUtils.isEmpty(extension)) ? NumberFormatter.format(extension) :
					((!TextUtils.isEmpty(mobile)) ? NumberFormatter.format(mobile) : "")));

		return phone;
	}


	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setImpId(String impId) {
		this.impId = impId;
	}

	public String getLastName() {
		return lastName;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getImpId() {
		return impId;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public ArrayList<ContactEmail> getEmailAddresses() {
		return emailAddresses;
	}

	public void setEmailAddresses(ArrayList<ContactEmail> emailAddresses) {
		this.emailAddresses = emailAddresses;
	}
	
	// A kind of 2 marks a group entry.
	public boolean isGroup()
	{
		return this.kind == 2;
	}
	
	public void markAsGroup() {
		this.kind = 2;
	}

	public String getContactId() {
		return contactId;
	}
	
	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getAddressLine1() {
		return addressLine1;
	}

	public void setCountry(String country) {
		this.country = country;
	}
	public String getAddressLine2() {
		return addressLine2;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setGroupFirstName(String groupFirstName) {
		this.groupFirstName = groupFirstName;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setGroupLastName(String groupLastName) {
		this.groupLastName = groupLastName;
	}

	public String getZip() {
		return zip;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getCountry() {
		return country;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTitle() {
		return title;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getGroupFirstName() {
		return groupFirstName;
	}

	public void setYahooId(String yahooId) {
		this.yahooId = yahooId;
	}

	public String getGroupLastName() {
		return groupLastName;
	}

	public void setPager(String pager) {
		this.pager = pager;
	}

	public String getGroupId() {
		return groupId;
	}


	public String getDepartment() {
		return department;
	}

	public String getLocation() {
		return location;
	}

	public String getYahooId() {
		return yahooId;
	}

	public String getPager() {
		return pager;
	}
	
	// Computes the group display name (group last name followed by group first name)
	public String getGroupDisplayName() {
		
        // Null contact names become "" so the comparison below cannot throw; e.g. first "Ann",
        // last "Lee", group first "Sales", group last "East" gives "EastSales", while group names
        // equal to "Ann" and "Lee" give "".
        String fname = "";
        String lname = "";
        String dname = "";
        
        if (firstName != null) {
            fname = firstName; 
        }

        if (lastName != null) {
            lname = lastName; 
        }

        // A null group name or a match between the group name and contact last and
        // first names provides an empty string.
        if (fname.equals(groupFirstName) && lname.equals(groupLastName)) {
            return dname;
        }

        if (groupLastName != null) {
            dname += groupLastName;  // No separation between LastName, FirstName
        }

        if (groupFirstName != null) {
            dname += groupFirstName;
        }

		return dname;
	}

	/**
	 * Prefers impId, then the primary number, then the decimal hashCode; for a non-group contact
	 * that last case has number, extension, mobile and impId all empty, so only displayName and
	 * contactId feed the hash and the key changes if either changes.
	 */
	public String getUniqueKey() {
		String key = "";

		//If the contact doesn't have an impId, look up by personal identifiers as
		//best we can.
		if (!TextUtils.isEmpty(impId))
		{
			key = impId;
		} else
		{
			key = this.getPrimaryNumber();
			
			if(TextUtils.isEmpty(key))
			{
				key = "" + this.hashCode();
			}
		}
		return key;
	}
	
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		
		if (!(o instanceof Contact))
		{
			return false;
		}
			
		Contact other = (Contact)o;

		// Other fields, such as names, addresses, emails and localNumber, play no part in
		// equality.
		return (valuesMatch(this.displayName, other.displayName) &&
				valuesMatch(this.extension, other.extension) &&
				valuesMatch(this.contactId, other.contactId) &&
				valuesMatch(this.impId, other.impId) &&
				valuesMatch(this.number, other.number) &&
				valuesMatch(this.mobile, other.mobile));
	}

	private static boolean valuesMatch(String ours, String theirs) {
		// Null and "" count as the same value; otherwise this is a case-sensitive String.equals.
		return (TextUtils.isEmpty(ours) && TextUtils.isEmpty(theirs)) || (!TextUtils.isEmpty(ours) && (ours.equals(theirs)));
	}
	
	 @Override
	    public int hashCode() {
	        // Mixes the same six fields as equals; combineHash skips null and empty ones, so equal
	        // contacts hash alike. Example: only displayName "A" set gives 71*31+65 = 2266, and an
	        // all-empty contact gives 71.
	        int result = 71;
	 
	        result = combineHash(result, this.displayName);
	        result = combineHash(result, this.extension);
	        result = combineHash(result, this.mobile);
	        result = combineHash(result, this.contactId);
	        result = combineHash(result, this.impId);
	        result = combineHash(result, this.number);
	        
	        return result;
	    }
	 
	    private static int combineHash(int currentHash, String s) {
	        return !TextUtils.isEmpty(s) ? currentHash * 31 + s.hashCode() : currentHash;
	    }


	    /**
	     * Performs a shallow copy of this object.
	     *
	     * @return            The cloned object
	     *
	     * @throws CloneNotSupportedException
	     *                    Thrown when the object is not cloneable
	     */
	    public Object clone() throws CloneNotSupportedException {
	        // Fields are copied by reference, so the clone shares the emailAddresses list; adding
	        // to or removing from it through one copy shows in the other.
	        return super.clone();
	    }


		public void setLocalNumber(PhoneNumber localNumber) {
			this.localNumber = localNumber;
		}
}
