/*
 * Holds a contact's postal address as six strings that the constructor fixes and the getters
 * return as given, with no checks, so any of them may be null.
 */
package com.belrito.xmpp.android.extended;

/**
 * Postal address of an address book contact.
 */
public final class Address {

	private final String street;
	private final String postalCode;
	private final String city;
	private final String region;
	private final String country;
	private final String location;

	/**
	 * All six parameters are Strings, so callers must keep the order street, postal code, city,
	 * region, country, location; swapping two compiles but mixes up the fields.
	 */
	public Address(String street, String postalCode, String city, String region, String country, String location) {
		this.street = street;
		this.postalCode = postalCode;
		this.city = city;
		this.region = region;
		this.country = country;
		this.location = location;
	}

	public final String getStreet() {
		return street;
	}

	public final String getPostalCode() {
		return postalCode;
	}

	public final String getCity() {
		return city;
	}

	public final String getRegion() {
		return region;
	}

	public final String getCountry() {
		return country;
	}

	public final String getLocation() {
		return location;
	}
}
