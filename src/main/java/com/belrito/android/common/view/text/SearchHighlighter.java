package com.belrito.android.common.view.text;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.smartucone.android.R;

/**
 * Highlighter for search text
 */
public final class SearchHighlighter {

    /**
     * Color for highlighting
     */
    private int highlightColor;

    /**
     * Constructor
     *
     * @param context
     *            Current context
     */
    public SearchHighlighter(Context context) {
        this.highlightColor = ContextCompat.getColor(context, R.color.AccentText);
    }

    /**
     * Returns styled text with highlighted text from the search string
     *
     * @param displayName
     *            Text to be displayed
     * @param searchStr
     *            Search string
     * @return SpannableString with highlighted search text
     */
    public Spannable highlight(String displayName, String searchStr) {
        Spannable wordToSpan = new SpannableString(displayName);
        // highlight search text in display name if any
        if (!TextUtils.isEmpty(searchStr)) {
            // Matching ignores case. It compares the original text character by character, so the
            // indices found line up with the text that receives the spans.
            String searchableText = displayName;
            String searchString = searchStr;
            int searchLength = searchString.length();

            // This is one past the last start index where a match can still fit. For example,
            // 'banana' and 'an' give 6 - 2 + 1 = 5, with matches at 1 and 3. A search longer than
            // the text gives no iterations. Overlapping matches each get their own span.
            int substringLimit = searchableText.length() - searchLength + 1;
            for (int i = 0; i < substringLimit; i++) {
                if (searchableText.regionMatches(true, i, searchString, 0, searchLength)) {
                    int endSearch = i + searchLength;
                    ForegroundColorSpan fcs = new ForegroundColorSpan(highlightColor);
                    wordToSpan.setSpan(fcs, i, endSearch, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return wordToSpan;
    }

}
