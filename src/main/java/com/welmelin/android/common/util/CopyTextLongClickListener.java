/*
 * Long-pressing a TextView puts its text on the clipboard as plain text and confirms with a short
 * toast.
 */
package com.welmelin.android.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.smartucone.android.R;

/**
 * Copies the text of a long-pressed TextView to the clipboard.
 */
public final class CopyTextLongClickListener implements View.OnLongClickListener {

    @Override
    public boolean onLongClick(View view) {
        // Other views are left unhandled; returning false leaves the long press unconsumed.
        if (!(view instanceof TextView)) {
            return false;
        }
        CharSequence text = ((TextView) view).getText();
        Context context = view.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text also serves as the clip's label.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(context, R.string.a2_copied, Toast.LENGTH_SHORT).show();
        return true;
    }
}
