/*
 * Holds one address book contact: name parts, kana readings, organisation fields, an optional
 * address and several categories of phone numbers and jids. Each category list is created in the
 * constructor and only ever assigned there, so its getter never returns null, and callers add to
 * the lists directly. getLabel and getPrimaryNumber each walk a fixed fallback order to choose a
 * display name and a dialable number. compareTo sorts contacts by label, while equals and hashCode
 * use only the id. AddressbookWriter reads these fields to build the stored XML.
 */
package com.belrito.xmpp.android.extended;

import java.util.Locale;
import android.text.TextUtils;

import java.util.ArrayList;

import com.belrito.xmpp.android.b.entity.NamedEntry;

public final class Contact extends ExtendedContact {
    private String website;
    private String hiraganaFirstName;
    private String hiraganaLastName;
    private String groupId;
    private String lastName;
    private String title;
    private String department;
    private String email;
    private String firstName;
    private Address address;
    private String nickname;
    private String company;
    private String notes;
    /**
     * Compared by exact string equality with the stored numbers and jids when the XML marks an
     * entry as default, and preferred over every list in getPrimaryNumber.
     */
    private String defaultNumber;
    private boolean favourite;
    private ArrayList<PhoneNumber> workPhones;
    private ArrayList<PhoneNumber> mobilePhones;
    private ArrayList<PhoneNumber> sipPhones;
    private ArrayList<PhoneNumber> homePhones;
    private ArrayList<PhoneNumber> extNumbers;
    private ArrayList<PhoneNumber> confNumbers;
    private PhoneNumber bwUserId;
    private PhoneNumber yahooId;
    private PhoneNumber pager;
    private ArrayList<PhoneNumber> otherNumbers;
    private ArrayList<String> jids;
    /**
     * Starts false for every new contact and changes only through setActive.
     */
    private boolean active = false;
    private String type;

    public Contact() {
        super();

        workPhones = new ArrayList<PhoneNumber>();
        sipPhones = new ArrayList<PhoneNumber>();
        homePhones = new ArrayList<PhoneNumber>();
        confNumbers = new ArrayList<PhoneNumber>();
        extNumbers = new ArrayList<PhoneNumber>();
        mobilePhones = new ArrayList<PhoneNumber>();
        otherNumbers = new ArrayList<PhoneNumber>();
        jids = new ArrayList<String>();
    }

    /**
     * Picks the first non-empty value from: name, then "first last" with a single space (first
     * "Ann" and last "Lee" give "Ann Lee"), then whichever of first or last name exists, then the
     * first jid, first conference number and first home number, else "". Work and mobile numbers
     * are not part of this chain.
     */
    @Override
    public final String getLabel() {
        if (!TextUtils.isEmpty(name)) {
            return name;
        }

        if (!TextUtils.isEmpty(firstName)) {
            if (!TextUtils.isEmpty(lastName)) {
                return new StringBuilder()
                        .append(firstName).append(" ").append(lastName).toString();
            }

            return firstName;
        }

        if (!TextUtils.isEmpty(lastName)) {
            return lastName;
        }

        if (!jids.isEmpty()) {
            return jids.get(0);
        }

        if (!confNumbers.isEmpty()) {
            return confNumbers.get(0).getNumber();
        }

        if (!homePhones.isEmpty()) {
            return homePhones.get(0).getNumber();
        }

        return "";
    }

	public final String getFirstName() {
		return firstName;
	}

	public final String getLastName() {
		return lastName;
	}

	public final String getEmail() {
		return email;
	}

	public final String getWebsite() {
		return website;
	}

	public final Address getAddress() {
		return address;
	}

	public final String getDefaultNumber() {
		return defaultNumber;
	}

    /**
     * Returns the default number if set, otherwise the first available number.
     */
    public final String getPrimaryNumber() {
        // The fallback order is default, work, extension, mobile, home, conference, then sip; the
        // first non-empty list wins and only its first entry is used.
        if (!TextUtils.isEmpty(defaultNumber)) {
            return defaultNumber;
        }

        if (!workPhones.isEmpty()) {
            return workPhones.get(0).getNumber();
        }

        if (!extNumbers.isEmpty()) {
            return extNumbers.get(0).getNumber();
        }

        if (!mobilePhones.isEmpty()) {
            return mobilePhones.get(0).getNumber();
        }

        if (!homePhones.isEmpty()) {
            return homePhones.get(0).getNumber();
        }

        // Only the conference case returns toDialString instead of the bare number.
        if (!confNumbers.isEmpty()) {
            return confNumbers.get(0).toDialString();
        }

        if (!sipPhones.isEmpty()) {
            return sipPhones.get(0).getNumber();
        }

        return "";
    }

	public final void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public final void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public final void setEmail(String email) {
		this.email = email;
	}

	public final void setWebsite(String web) {
		this.website = web;
	}

	public final void setAddress(Address address) {
		this.address = address;
	}

	public final void setDefaultNumber(String defaultNumber) {
		this.defaultNumber = defaultNumber;
	}

	public final ArrayList<PhoneNumber> getWorkPhones() {
		return workPhones;
	}

	public final ArrayList<PhoneNumber> getSipPhones() {
		return sipPhones;
	}

	public final ArrayList<PhoneNumber> getHomePhones() {
		return homePhones;
	}

	public final ArrayList<PhoneNumber> getMobilePhones() {
		return mobilePhones;
	}

	public final ArrayList<PhoneNumber> getConfNumbers() {
		return confNumbers;
	}

	public final ArrayList<PhoneNumber> getExtNumbers() {
		return extNumbers;
	}

	public final ArrayList<PhoneNumber> getOtherNumbers() {
		return otherNumbers;
	}

	public final ArrayList<String> getJids() {
		return jids;
	}

    /**
     * Changes the first work phone in place; an empty list makes get(0) throw, and any exception
     * is turned into an EditFailedException with no cause attached. The mobile and extension
     * setters below follow the same rule.
     */
    public final void setWorkPhoneNumber(String newNumber) throws EditFailedException {
        try {
            workPhones.get(0).setNumber(newNumber);
        } catch (Exception ex) {
            throw new EditFailedException();
        }
    }

    public final void setMobilePhoneNumber(String newNumber) throws EditFailedException {
        try {
            mobilePhones.get(0).setNumber(newNumber);
        } catch (Exception ex) {
            throw new EditFailedException();
        }
    }

    public final void setExtNumber(String newNumber) throws EditFailedException {
        try {
            extNumbers.get(0).setNumber(newNumber);
        } catch (Exception ex) {
            throw new EditFailedException();
        }
    }

    /**
     * The String overloads build a PhoneNumber with the same fixed type that AddressbookWriter
     * writes for that category.
     */
    public final void addWorkPhone(String workPhone) {
        PhoneNumber newPhone = new PhoneNumber();
        newPhone.setType("work_phone");
        newPhone.setNumber(workPhone);
        workPhones.add(newPhone);
    }

    public final void addSipPhone(String sipPhone) {
        PhoneNumber newPhone = new PhoneNumber();
        newPhone.setType("sip");
        newPhone.setNumber(sipPhone);
        sipPhones.add(newPhone);
    }

    public final void addHomePhone(String homePhone) {
        PhoneNumber newPhone = new PhoneNumber();
        newPhone.setType("home_phone");
        newPhone.setNumber(homePhone);
        homePhones.add(newPhone);
    }

    public final void addMobilePhone(String mobilePhone) {
        PhoneNumber newPhone = new PhoneNumber();
        newPhone.setType("mobile_phone");
        newPhone.setNumber(mobilePhone);
        mobilePhones.add(newPhone);
    }

    /**
     * The conference number and both PINs are stored as given; empty PINs are later left out of
     * the XML.
     */
    public final void addConfNumber(String confNumber, String pinOne, String pinTwo) {
        PhoneNumber newPhone = new PhoneNumber();
        newPhone.setType("conference_number");
        newPhone.setNumber(confNumber);
        newPhone.setPinOne(pinOne);
        newPhone.setPinTwo(pinTwo);
        confNumbers.add(newPhone);
    }

    public final void addExtNumber(String extension) {
        PhoneNumber newPhone = new PhoneNumber();
        newPhone.setType("extension_number");
        newPhone.setNumber(extension);
        extNumbers.add(newPhone);
    }

    /**
     * The PhoneNumber overloads add the given object as is, without setting its type.
     */
    public final void addWorkPhone(PhoneNumber workPhone) {
        workPhones.add(workPhone);
    }

    public final void addSipPhone(PhoneNumber sipPhone) {
        sipPhones.add(sipPhone);
    }

    public final void addHomePhone(PhoneNumber homePhone) {
        homePhones.add(homePhone);
    }

    public final void addMobilePhone(PhoneNumber mobilePhone) {
        mobilePhones.add(mobilePhone);
    }

    public final void addConfNumber(PhoneNumber confNumber) {
        confNumbers.add(confNumber);
    }

    public final void addExtNumber(PhoneNumber extPhone) {
        extNumbers.add(extPhone);
    }

    public final void addOtherNumber(PhoneNumber otherPhone) {
        otherNumbers.add(otherPhone);
    }

    /**
     * Jids are stored lowercased with Locale.ROOT, so "User@Host" and "user@host" become the same
     * stored string; a null jid throws here.
     */
    public final void addJid(String jid) {
        jids.add(jid.toLowerCase(Locale.ROOT));
    }

	public final void setFavourite(boolean b) {
		favourite = b;
	}

	public final boolean isFavourite() {
		return favourite;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isActive() {
		return active;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final String getHiraganaFirstName() {
		return hiraganaFirstName;
	}

	public final void setHiraganaFirstName(String hgFirstName) {
		this.hiraganaFirstName = hgFirstName;
	}

	public final String getHiraganaLastName() {
		return hiraganaLastName;
	}

	public final void setHiraganaLastName(String hgLastName) {
		this.hiraganaLastName = hgLastName;
	}

	public final String getGroupId() {
		return groupId;
	}

	public final void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public final String getDepartment() {
		return department;
	}

	public final void setDepartment(String department) {
		this.department = department;
	}

	public final PhoneNumber getBwUserId() {
		return bwUserId;
	}

	public final void setBwUserId(PhoneNumber bwUserId) {
		this.bwUserId = bwUserId;
	}

	public final PhoneNumber getYahooId() {
		return yahooId;
	}

	public final void setYahooId(PhoneNumber yahooId) {
		this.yahooId = yahooId;
	}

	public final PhoneNumber getPager() {
		return pager;
	}

	public final void setPager(PhoneNumber pager) {
		this.pager = pager;
	}

	/**
	 * A non-Contact argument always compares as 1, so this contact sorts after it.
	 */
	@Override
	public final int compareTo(Object another) {
		if (!(another instanceof Contact)) {
			return 1;
		}

		Contact casted = (Contact) another;

		String name1 = getLabel();
		String name2 = casted.getLabel();
		// Labels are compared ignoring case first, and exact comparison breaks ties: "anna"
		// against "Anna" gives 0, then 'a' (97) minus 'A' (65) gives a positive result, so "Anna"
		// sorts first.
		int result = name1.compareToIgnoreCase(name2);
		if (result == 0) {
			result = name1.compareTo(name2);
		}

		return result;
	}

	@Override
	public final boolean equals(Object another) {
		// Two contacts are equal exactly when their ids match; names and numbers are ignored.
		return (this == another) || ((another instanceof Contact) && (id == ((Contact) another).id));
	}

	@Override
	public final int hashCode() {
		// The hash depends only on id, which keeps it consistent with equals; id 4 gives (4 + 11)
		// * 11 = 165.
		return (id + 11) * 11;
	}

	@Override
	public final String getKey() {
		// The key follows getPrimaryNumber, so it changes when the default number or the first
		// number of a category changes, and two contacts with the same primary number share a key.
		return getPrimaryNumber();
	}

	public final String getType() {
		return type;
	}

	public final void setType(String type) {
		this.type = type;
	}
	
	/**
	 * Combines work, extension, mobile, conference and home numbers in that order; sip phones are
	 * included only when all five lists are empty, and other numbers never are.
	 */
	public final ArrayList<PhoneNumber> getAllNumbers() {
		ArrayList<PhoneNumber> all = new ArrayList<PhoneNumber>();
		all.addAll(workPhones);
		all.addAll(extNumbers);
		all.addAll(mobilePhones);
		all.addAll(confNumbers);
		all.addAll(homePhones);
		if (all.size() == 0) {
			all.addAll(sipPhones);
		}

		return all;
	}
	
	/**
	 * Returns the kana reading name in the order last name, first name.
	 * @return the reading name, or an empty string if it equals the plain name
	 */
	public final String getReadingName() {
		String name = "";
		String newFirstName = "";
		String newLastName = "";
		
		if (firstName != null) {
			newFirstName = firstName;
		}
		if (lastName != null) {
			newLastName = lastName;
		}
		
		// Null first or last names count as "" here, so the reading is suppressed only when both
		// plain names equal their kana forms; a null kana name never equals "", so that case falls
		// through.
		if (newFirstName.equals(hiraganaFirstName) && newLastName.equals(hiraganaLastName)){
			return name;
		}

		// Last name reading comes first with no separator, so last reading "X" and first reading
		// "Y" give "XY".
		if (hiraganaLastName != null) {
			name += hiraganaLastName;
		}
		if (hiraganaFirstName != null) {
			name += hiraganaFirstName;
		}
		
		return name;
	}

	/** The stored display_name, which is the entry's name. */
	public final String getDisplayName() {
		return getName();
	}

	public final void setDisplayName(String displayName) {
		setName(displayName);
	}

	public final String getNickname() {
		return nickname;
	}

	public final void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public final String getCompany() {
		return company;
	}

	public final void setCompany(String company) {
		this.company = company;
	}

	public final String getNotes() {
		return notes;
	}

	public final void setNotes(String notes) {
		this.notes = notes;
	}

	@Override
	public final String getPhoneNumber() {
		// The phone number reported to the superclass API is the same value getPrimaryNumber
		// chooses.
		return getPrimaryNumber();
	}
}
