/*
 * Starts an SMS compose screen through an smsto URI for a single number. For a list, no numbers
 * gives a toast and one number goes straight to sendSms. With several, the numbers are shown in a
 * dialog list, and a tap closes the dialog and sends to the tapped number.
 */
package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrito.android.common.activity.CustomAlertDialog;
import com.belrito.android.log.ToastUtils;
import com.smartucone.android.R;

import java.util.ArrayList;

/**
 * Opens the messaging app for a number; with several numbers the user picks one first.
 */
public final class SmsHelper {

    private SmsHelper() {
    }

    public static void sendSms(Activity activity, String number) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
        } catch (ActivityNotFoundException e) {
            // No installed app handles the smsto intent, so the user gets the no-phone-number
            // toast instead.
            ToastUtils.showShortToast(activity, activity.getString(R.string.nophonenumber));
        }
    }

    public static void sendSmsToAny(final Activity activity, final ArrayList<String> numbers, String title) {
        if (numbers.isEmpty()) {
            ToastUtils.showShortToast(activity, activity.getString(R.string.nophonenumber));
        } else if (numbers.size() == 1) {
            sendSms(activity, numbers.get(0));
        } else {
            ListView list = new ListView(activity);
            // The adapter shows the numbers list itself, so a tapped position indexes that same
            // list in the click listener below.
            list.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_item_general, R.id.text, numbers));
            final CustomAlertDialog dialog = new CustomAlertDialog.AlertDialogBuilder(activity)
                    .setTitle(title)
                    .setCustomView(list)
                    .setCancelable(true)
                    .setCanceledOnTouchOutside()
                    .create();
            list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                    // The dialog is closed first, then the chosen number goes to sendSms.
                    dialog.dismiss();
                    sendSms(activity, numbers.get(position));
                }
            });
            dialog.show();
        }
    }
}
