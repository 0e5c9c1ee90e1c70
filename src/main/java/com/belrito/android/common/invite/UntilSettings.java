/*
 * Holds one shared "until" flag and date string, and converts between Calendar and XSI date-time
 * text with a pattern that carries milliseconds and an ISO offset. The flag and the date are set
 * separately, and nothing here keeps one in step with the other.
 */
package com.belrito.android.common.invite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The "until" limit of a call setting: whether it is set and its date as an XSI date-time string.
 */
public final class UntilSettings {

	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static UntilSettings instance;

	private boolean untilEnabled;
	private String untilDate = "";

	private UntilSettings() {
	}

	public static synchronized UntilSettings getInstance() {
		if (instance == null) {
			instance = new UntilSettings();
		}
		return instance;
	}

	public static String formatDate(Calendar calendar) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		// The XXX offset follows the calendar's own zone, so 14:00 in a UTC+02:00 calendar is
		// written as 14:00 with +02:00 rather than as 12:00 UTC.
		format.setTimeZone(calendar.getTimeZone());
		return format.format(calendar.getTime());
	}

	public static Calendar parseDate(String date) throws ParseException {
		if (date == null) {
			throw new ParseException("no date", 0);
		}
		// The parsed instant honours the offset in the string, but the Calendar it lands in uses
		// the device's default zone, so its fields read as local time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date));
		return calendar;
	}

	public boolean isUntilEnabled() {
		return untilEnabled;
	}

	public void setUntilEnabled(boolean enabled) {
		untilEnabled = enabled;
	}

	public String getUntilDate() {
		return untilDate;
	}

	public void setUntilDate(String date) {
		untilDate = date;
	}
}
