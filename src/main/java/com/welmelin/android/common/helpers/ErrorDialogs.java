/*
 * Turns an XsiException into an alert dialog with a fixed title and an OK button, choosing the
 * message by exception type. show posts its work to the activity's UI thread, so worker threads
 * can call it directly. It builds no dialog once the activity is finishing.
 */
package com.welmelin.android.common.helpers;

import android.app.Activity;
import android.text.TextUtils;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.smartucone.android.R;

/**
 * Error dialogs for failed server requests. Safe to call from any thread.
 */
public final class ErrorDialogs {

    private ErrorDialogs() {
    }

    public static void show(final Activity activity, final XsiException e) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    new CustomAlertDialog.AlertDialogBuilder(activity)
                            .setTitleResId(R.string.a2_error_title)
                            .setMessage(getMessage(activity, e))
                            .setPositiveButton(R.string.call_ok, null)
                            .create().show();
                }
            }
        });
    }

    /**
     * Gives the same dialog as show; both names lead to one code path.
     */
    public static void showError(Activity activity, XsiException e) {
        show(activity, e);
    }

    private static String getMessage(Activity activity, XsiException e) {
        // Known types get their own text. Any other exception shows its own message, or the
        // general text when that message is null or empty.
        if (e instanceof NetworkProblemException) {
            return activity.getString(R.string.a2_error_network);
        } else if (e instanceof UnauthorizedXsiException) {
            return activity.getString(R.string.a2_error_unauthorized);
        } else if (e instanceof MissingNumberException) {
            return activity.getString(R.string.a2_error_missing_number);
        }
        return TextUtils.isEmpty(e.getMessage()) ? activity.getString(R.string.a2_error_general) : e.getMessage();
    }
}
