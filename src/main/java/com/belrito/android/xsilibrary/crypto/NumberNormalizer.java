package com.belrito.android.xsilibrary.crypto;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Strips the formatting from phone numbers; other text passes unchanged.
 */
public final class NumberNormalizer {

	private NumberNormalizer() {
	}

	/** Digits with phone punctuation around them, an optional leading '+'. */
	private static final String FORMATTED_NUMBER = "\\+?[\\p{Nd}\\s().\\-/*#]*\\p{Nd}[\\p{Nd}\\s().\\-/*#]*";

	/**
	 * A formatted phone number keeps only its dialable characters (digits in ASCII, '+', '*',
	 * '#'): "+1 (555) 123-4567" gives "+15551234567". Names, SIP addresses, dial strings with
	 * ';' and null are returned as they are.
	 */
	public static String normalize(String text) {
		if (text == null || !text.matches(FORMATTED_NUMBER)) {
			return text;
		}
		return PhoneNumberUtil.normalizeDiallableCharsOnly(text);
	}
}
