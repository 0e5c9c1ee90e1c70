/*
 * Immutable pair of a conference participant's label and number, set once at construction and read
 * back unchanged.
 */
package com.belrito.android.common.calls.controller;

/**
 * One conference participant: label and number.
 */
public final class ParticipantData {

	private final String label;
	private final String number;

	public ParticipantData(String label, String number) {
		this.label = label;
		this.number = number;
	}

	public String getLabel() {
		return label;
	}

	public String getNumber() {
		return number;
	}
}
