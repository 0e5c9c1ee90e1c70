package com.belrito.android.log;

import android.telephony.PhoneNumberUtils;

import java.util.Locale;

/**
 * Formats phone numbers for display in the device's country convention.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * The formatted number, or the number as given when it cannot be formatted (extensions,
     * SIP addresses).
     */
    public static String format(String number) {
        if (number == null) {
            return null;
        }
        String formatted = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
        return formatted == null ? number : formatted;
    }
}
