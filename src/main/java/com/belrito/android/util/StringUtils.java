package com.belrito.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.settings.AppSettings;
import com.belrito.android.xsilibrary.directory.Contact;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class StringUtils {

    /**
     * Validate whether we are on the main thread (UI thread) or not.
     * @return
     */
    public static boolean isOnMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * The number without its formatting characters: "+1 (555) 123-4567" gives "+15551234567".
     * Null gives "".
     */
    public static String normalizeNumber(String number) {
        return number == null ? "" : PhoneNumberUtils.stripSeparators(number);
    }

    /**
     * Only the dialable characters of the number (digits, '+', '*', '#'); "" when it has none.
     */
    public static String getDialableNumber(String number) {
        return number == null ? "" : PhoneNumberUtil.normalizeDiallableCharsOnly(number);
    }

    /**
     * Convert telephoneNumber to SIP URI, adding the scheme and the configured domain where missing.
     * A "sip:" or "sips:" URI with an empty user part gives null.
     * @param uriString
     * @return
     */
    public static String toSipUri(String uriString) {
        String domain = CallController.getInstance().getUCConfiguration().getDomain();
        String validatedString = uriString;
        
        // Null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(uriString)) {
            if (uriString.startsWith("sip:")) {
                // An "@" right after the scheme means an empty user part, so "sip:@host" gives
                // null.
                if (uriString.indexOf("@") == 4) {
                    validatedString = null;
                } else if (uriString.indexOf("@") <= 4) {
                    validatedString = uriString + "@" + domain;
                }
            } else if (uriString.startsWith("sips:")) {
                if (uriString.indexOf("@") == 5) {
                    validatedString = null;
                } else if (uriString.indexOf("@") <= 5) {
                    validatedString = uriString + "@" + domain;
                }
            } else {
                // "ann@host" becomes "sip:ann@host". A leading "@" (index 0) takes the phone
                // number path instead.
                if (uriString.indexOf("@") > 0) {
                    validatedString = "sip:" + uriString;
                } else {
                    // Separators are dropped, so "(555) 123-4567" gives "5551234567". If nothing
                    // dialable remains, the raw input is used.
                    String telNum = PhoneNumberUtils.stripSeparators(uriString);
                    if (TextUtils.isEmpty(telNum)) {
                        validatedString = "sip:" + uriString + "@" + domain; // not a phone number
                    } else {
                        validatedString = "sip:" + telNum + "@" + domain;
                    }
                }
            }
        }

        return validatedString;
    }

    /**
     * Get user part of SIP URI.  Strips scheme and any domains.
     * @param uriString
     * @return String user part only
     */
    public static String getUserPart(String uriString) {
        // uriString must not be null. A leading "@" is kept because only an index above 0 cuts.
        String userPart = stripUriScheme(uriString);
        int i = userPart.indexOf("@");
        if (i > 0) {
            userPart = userPart.substring(0, i);
        }
        return userPart;
    }

    /**
     * Strip scheme from URI string
     * @param uriString
     * @return String without the "sip:", "sips:" or "tel:" scheme
     */
    public static String stripUriScheme(String uriString) {
        // Only one scheme is removed, so "sip:tel:1" becomes "tel:1". Null and empty input pass
        // through.
        String callerNumber = uriString;
        if (!TextUtils.isEmpty(uriString)) {
            if (callerNumber.startsWith("sip:")) {
                callerNumber = callerNumber.replaceFirst("sip:", "");
            } else if (callerNumber.startsWith("sips:")) {
                callerNumber = callerNumber.replaceFirst("sips:", "");
            } else if (callerNumber.startsWith("tel:")) {
                callerNumber = callerNumber.replaceFirst("tel:", "");
            }
        }
        return callerNumber;
    }

    /**
     * Build the initials to display for a contact.
     * @param contact A contact object containing a display name, first name, and
     *                last name.
     * @return A string containing the initials.
     */
    public static String buildDisplayName(Contact contact) {
        return buildDisplayName(contact.getDisplayName(),
                                contact.getFirstName(),
                                contact.getLastName());
    }

    /**
     * Build the initials to display for a contact.
     * @param displayName The name to use in order to calculate initials.
     * @param firstName   The first name, used to calculate initials if display name is null or empty.
     *                    If this is a CJK name, then return empty string.
     * @param lastName    The last name, used to calculate initials if display name is null or empty.
     *                    If this is a CJK name, then return empty string.
     * @return A string containing the initials.
     */

    protected static String buildDisplayName(String displayName,
                                             String firstName,
                                             String lastName) {
        // Nulls are treated as empty strings.
        if (displayName == null) {
            displayName = "";
        }
        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }

        String abbrevInitials = "";
        // CJK names get no initials, even when a display name is present.
        if (isCjkName(displayName)) {
            abbrevInitials = "";
        } else if (!displayName.isEmpty()) {
            abbrevInitials = getInitials(displayName);
        } else if (isCjkName(firstName) || isCjkName(lastName)) {
            abbrevInitials = "";
        } else {
            StringBuilder sb = new StringBuilder();
            if (!firstName.isEmpty()) {
                sb.append(firstName.charAt(0));
            }
            if (!lastName.isEmpty()) {
                sb.append(lastName.charAt(0));
            }
            // Example: first "Ann", last "Lee" gives "al".
            abbrevInitials = sb.toString().toLowerCase();
        }

        return abbrevInitials;
    }

    /**
     * Extract the initials of a name.
     * @param name
     * @return A String containing the first character of the first two words in the user's name,
     *         lower case.
     */
    public static String getInitials(String name) {
        String abbrevInitials = "";
        String sourceName = name;
        
        if (sourceName != null) {
            sourceName = sourceName.trim();
            if (TextUtils.isEmpty(sourceName)) {
                abbrevInitials = "";
            } else {
                // Splits on single whitespace characters. "Ann  Lee" with two spaces yields an
                // empty second word, so only "a" is returned.
                String[] nameWords = sourceName.split("\\s");
                StringBuilder sb = new StringBuilder();
                if (nameWords.length > 0 && nameWords[0].length() > 0) {
                    sb.append(nameWords[0].charAt(0));
                    if (nameWords.length > 1 && nameWords[1].length() > 0) {
                        sb.append(nameWords[1].charAt(0));
                    }
                }
                abbrevInitials = sb.toString().toLowerCase();
            }
        }
        return abbrevInitials;
    }

    /**
     * Build a person's full name.
     * @param contact A contact object containing a display name, first name, and
     *                last name.
     * @return A String containing a friendly, formatted name for a contact.
     */
    public static String getFullName(Contact contact) {
        return formatName(contact.getDisplayName(),
                          contact.getFirstName(),
                          contact.getLastName(),
                          getNameDisplayOrder(),
                          true);
    }

    protected static String formatName(String displayName,
                                       String firstName,
                                       String lastName,
                                       boolean lastNameFirst,
                                       boolean includeComma) {

        if (displayName == null) {
            displayName = "";
        }
        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }

        // A non-empty display name always wins over the first and last names.
        String name = displayName;
        if (name.isEmpty()) {
            if (isCjkName(firstName) || isCjkName(lastName)) {
                // CJK names are joined last-then-first with no separator, whatever lastNameFirst
                // is.
                name = lastName + firstName;
            } else if (!firstName.isEmpty() && !lastName.isEmpty()) {
                if (lastNameFirst) {
                    if (includeComma) {
                        // Example: "Lee, Ann" with the comma, "Lee Ann" without it, and "Ann Lee"
                        // when the first name comes first.
                        name = lastName + ", " + firstName;
                    } else {
                        name = lastName + " " + firstName;
                    }
                } else {
                    name = firstName + " " + lastName;
                }
            } else if (!firstName.isEmpty()) {
                name = firstName;
            } else if (!lastName.isEmpty()) {
                name = lastName;
            } else {
                name = "";
            }
        }

        return name;
    }


    /**
     * Build a person's name for display using name and configuration settings.
     * @param contact A contact object containing a display name, first name, and
     *                last name.
     * @return A String containing a friendly, formatted, short name for a contact.
     */
    public static String getShortName(Contact contact) {
        // No comma here. The formatted name survives only when first and last are both empty, or
        // when the short name order is none of the four handled values.
        String name = formatName(contact.getDisplayName(),
                                 contact.getFirstName(),
                                 contact.getLastName(),
                                 getNameDisplayOrder(),
                                 false);
        return formatShortName(name , contact.getFirstName(), contact.getLastName());
    }
    
    /**
     * Uses the user's choice when short names are shown, and the configured value otherwise.
     */
    public static String getShortNameOrder() {
        return CallController.getInstance().getUCConfiguration().isShowShortNames()?
            CallController.getInstance().getShortNameOrder() :
                CallController.getInstance().getUCConfiguration().getShortNames(); 
    }

    protected static String formatShortName(String displayName,
                                            String firstName,
                                            String lastName) {
        String name = displayName;
        if (name == null) {
            name = "";
        }
        if (firstName == null) {
            firstName = "";
        }
        if (lastName == null) {
            lastName = "";
        }

        // With no first or last name, the input name is returned, or "" if it was null.
        if (lastName.isEmpty() && firstName.isEmpty()) {
            // return displayName as is
        } else if (lastName.isEmpty()) {
            name = firstName;
        } else if (firstName.isEmpty()) {
            name = lastName;
        } else if (isCjkName(firstName) || isCjkName(lastName)) {
            name = lastName + firstName;
        } else {

            // Both names are non-empty here, so charAt(0) cannot fail. Any value besides the four
            // handled ones keeps the formatted full name.
            String shortName2Order = getShortNameOrder();

            if (shortName2Order.equals("firstinit")) {
                if (getNameDisplayOrder()) {
                    // Example: Ann Lee gives "L. Ann" when the last name comes first, and "Ann L."
                    // otherwise.
                    name = lastName.charAt(0) + ". " + firstName;
                } else {
                    name = firstName + " " + lastName.charAt(0) + ".";
                }
            } else if (shortName2Order.equals("lastinit")) {
                if (getNameDisplayOrder()) {
                    // Example: Ann Lee gives "Lee A." when the last name comes first, and "A. Lee"
                    // otherwise.
                    name = lastName + " " + firstName.charAt(0) + ".";
                } else {
                    name = firstName.charAt(0) + ". " + lastName;
                }
            } else if (shortName2Order.equals("firstonly")) {
                name = firstName;
            } else if (shortName2Order.equals("lastonly")) {
                name = lastName;
            }
        }

        return name;
    }


    /**
     * Get the boolean last name precedes first name, to determine the display
     * order.
     * @return true if last name is displayed first, false if first name is to display first.
     */
    public static boolean getNameDisplayOrder() {

        // false = first name first
        // true = last name first

        String order;
        AppSettings config = CallController.getInstance().getUCConfiguration();
        // Uses the user setting when shown, and the configured value otherwise. Only the exact
        // value "last" gives true.
        if (config.isShowDisplayOrder()) {
            order = CallController.getInstance().getNameDisplayOrder();
        } else {
            order = config.getDisplayOrder();
        }
        return order.equals("last");
    }

    /**
     * Fractional pixels are truncated to an integer.
     */
    public static int getDimensionPixelOffset(Context context, int resId) {
        return context.getResources().getDimensionPixelOffset(resId);
    }

    /**
     * Example: at density 1.5, 10dp gives 15, and 2.5dp gives 3.75, which is rounded up to 4.
     */
    public static int dpToPx(Context context, double dp){
        Resources r = context.getResources();

        // Math.ceil always rounds up, so the dp size is rendered at least at its full size.

        return (int)Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, r.getDisplayMetrics()));
    }


    public static Drawable tintDrawable(Context context, int drawableResId, int newColor) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        // Before API 21 the filter goes on the drawable itself. From 21 on a tint wrapper is
        // returned, so callers must use the return value.
        if (android.os.Build.VERSION.SDK_INT < 21) {
            // All versions under v21
            drawable.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            // Versions equal or above v21
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(wrappedDrawable, newColor);
            drawable = wrappedDrawable;
        }

        return drawable;
    }

    public static void hideKeyboard(Context context, View rootView) {
        // A null context or view makes this a no-op.
        if (context != null && rootView != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }
    }

    /**
     * This method is case sensitive
     */
    public static int indexOfString (CharSequence[] array, String item)
    {
        // A null item never matches and gives -1. The array and each element it reaches must be
        // non-null, and the match is case sensitive.
        if (item != null)
        {
            for (int i = 0; i < array.length; i++)
            {
                if (array[i].equals(item))
                    return i;
            }
        }
        return -1;
    }

    /**
     * True for null, for "" and for strings made only of characters at or below U+0020, which
     * trim() removes; e.g. " \t" gives true.
     */
    public static boolean isBlank(String str)
    {
    	return TextUtils.isEmpty(str) || TextUtils.isEmpty(str.trim());
    }
    
    /**
     * Empty or null input gives false without calling libphonenumber. Unparsable input gives
     * NOT_A_NUMBER, which is also false.
     */
    public static boolean arePhoneNumbersEqual(String first, String second)
    {
        if (TextUtils.isEmpty(first) || TextUtils.isEmpty(second))
        {
            return false;
        }
    	
    	PhoneNumberUtil.MatchType result = PhoneNumberUtil.getInstance().isNumberMatch(first, second);
    	
    	// Exact, NSN and short NSN matches all count as equal
    	return result == PhoneNumberUtil.MatchType.EXACT_MATCH ||
    		   result == PhoneNumberUtil.MatchType.NSN_MATCH ||
    		   result == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH;
    }
    
    /**
     *
     * Convenience method to do a case insensitive search
     *
     * @param str           The String that is to be searched
     * @param searchStr     The String that is being searched for
     * @return              True if the substring is found. False otherwise
     */
    public static boolean containsIgnoreCase (String str, String searchStr)
    {
        // Both arguments must be non-null. Both sides are lowercased with the default locale, so
        // "Alice Smith" contains "SMITH".
        return str.toLowerCase().contains(searchStr.toLowerCase());
    }

    /**
     * Determines if the given name contains a letter from a CJK ideograph, kana or hangul block.
     *
     * Letters are scanned in order; Latin and other letters are passed over. The first CJK ideograph,
     * kana or hangul letter decides the name type; after an ideograph the rest of the string is
     * scanned for kana or hangul to tell Japanese and Korean names apart.
     */
    public static boolean isCjkName (final String rawText)
    {
    	// Only values 0, 1, 2, 4 and 5 are ever assigned. A later CJK letter overwrites 1 because
    	// the scan keeps going.
    	int nameType = 0; //0 = no letter found, 1 = other letter, 2 = ideograph only, 4 = Japanese, 5 = Korean
        if (rawText != null)
        {
            final int length = rawText.length();
            // Stepping by charCount walks whole code points, so supplementary ideographs such as
            // Extension B are seen as one letter, not two surrogates.
            scan:
            for (int index = 0; index < length; index += Character.charCount(rawText.codePointAt(index)))
            {
                final int c = rawText.codePointAt(index);
                // Digits, spaces and punctuation are skipped, so only letters can decide the type.
                if (Character.isLetter(c))
                {
                    boolean isBasicLatinBlock = false;
                    final Character.UnicodeBlock currentBlock = Character.UnicodeBlock.of(c);

                    if ((currentBlock == Character.UnicodeBlock.BASIC_LATIN) ||
                        (currentBlock == Character.UnicodeBlock.LATIN_1_SUPPLEMENT) ||
                        (currentBlock == Character.UnicodeBlock.LATIN_EXTENDED_A) ||
                        (currentBlock == Character.UnicodeBlock.LATIN_EXTENDED_B) ||
                        (currentBlock == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL))
                    {
                        isBasicLatinBlock = true;    
                    }

                    if (!isBasicLatinBlock)
                    {
                        boolean isIdeographBlock = false;
                        if ((currentBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) ||
                            (currentBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) ||
                            (currentBlock == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B) ||
                            (currentBlock == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) ||
                            (currentBlock == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT) ||
                            (currentBlock == Character.UnicodeBlock.CJK_COMPATIBILITY) ||
                            (currentBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS) ||
                            (currentBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) ||
                            (currentBlock == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT) )
                        {
                        	isIdeographBlock = true;
                        }
                        
                        // Ideograph first: look ahead for kana or hangul. "山田たろう" gives 4, and "李
                        // John" gives 2.
                        if (isIdeographBlock)
                        {
	                        // The string may be Korean or Japanese.  We need to look ahead for kana or hangul.
	                        for (int additionalCharIndex = (index + Character.charCount(rawText.codePointAt(index)));
	                            additionalCharIndex < rawText.length();
	                            additionalCharIndex += Character.charCount(rawText.codePointAt(additionalCharIndex)))
	                        {
	                            final int charAsInt = rawText.codePointAt(additionalCharIndex);
	                            if (Character.isLetter(charAsInt))
	                            {
	                                final Character.UnicodeBlock charBlock = Character.UnicodeBlock.of(charAsInt);
	                                if (isJapaneseBlock(charBlock))
	                                {
	                                	nameType = 4;
	                                    break scan;
	                                }
	
	                                if (isKoreanBlock(charBlock))
	                                {
	                                	nameType = 5;
	                                    break scan;
	                                }
	                            }
	                        }
	                        // No kana or hangul found: unknown ideograph
	                        nameType = 2;
	                        // This plain break leaves the outer scan, so the first ideograph ends
	                        // the search.
	                        break;
                        }
                        // Kana or hangul with no ideograph before them decides at once; "たろう"
                        // gives 4.
                        if (isJapaneseBlock(currentBlock))
                        {
                    		nameType = 4;
                    		break;
                        }
                        if (isKoreanBlock(currentBlock))
                        {
                    		nameType = 5;
                    		break;
                        }
                    }
                    // Latin letters and letters from other blocks land here. The scan goes on, so
                    // "John 李" still ends as 2 and returns true.
                    nameType = 1;
                }
            }
        }

        // Ideograph, Japanese and Korean names all count as CJK.
        if ((nameType == 3) || (nameType == 2) || (nameType == 4) || (nameType == 5))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean isKoreanBlock (final Character.UnicodeBlock currentBlock)
    {
   	    return (currentBlock == Character.UnicodeBlock.HANGUL_SYLLABLES) ||
             (currentBlock == Character.UnicodeBlock.HANGUL_JAMO) ||
             (currentBlock == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO);
    }

    /**
     * Verify that a character block is a kana block:
     */
    private static boolean isJapaneseBlock (final Character.UnicodeBlock characterBlock)
    {
        return (  ( characterBlock == Character.UnicodeBlock.KATAKANA ) ||
                ( characterBlock == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS ) ||
                ( characterBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS ) ||
                ( characterBlock == Character.UnicodeBlock.HIRAGANA ));
    }
}
