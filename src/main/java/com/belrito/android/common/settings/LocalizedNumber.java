/*
 * Immutable pairing of a number string with a language string, both fixed at construction and
 * exposed through getters.
 */
package com.belrito.android.common.settings;

public final class LocalizedNumber {
    private String number;
    private String language;

    public LocalizedNumber(String number, String language) {
        this.number = number;
        this.language = language;
    }

    public final String getLanguage() {
        return language;
    }

    public final String getNumber() {
        return number;
    }
}
