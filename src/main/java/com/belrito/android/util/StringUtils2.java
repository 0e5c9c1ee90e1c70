package com.belrito.android.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class StringUtils2
{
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
