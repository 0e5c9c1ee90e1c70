/*
 * Keeps at most one non-cancelable progress dialog in a static field. show replaces any earlier
 * dialog, dismiss closes it, and both are synchronized on the class.
 */
package com.belrito.android.util;

import android.app.Activity;
import android.app.ProgressDialog;

public final class ProgressHelper {

    private static ProgressDialog dialog;

    public static synchronized void show(Activity activity,
                                         int textResourceId) {
        // A null activity leaves any current dialog untouched.
        if (activity == null) {
            return;
        }
        if (dialog != null) {
            dismiss();
        }
        
        dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(textResourceId));
		dialog.setCancelable(false);
		dialog.show();
    }

    public static synchronized void dismiss() {
        // A dialog that is no longer showing keeps its reference until the next show replaces it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
