package com.belrito.android.common.ui;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belrito.android.xsilibrary.directory.DirectoryPhoneNumber;

/**
 * Labels of local address book phone number types.
 */
public final class PhoneTypeLabels {

    private PhoneTypeLabels() {
    }

    /**
     * The string resource of the number's type, or 0 for a custom type (its own label applies).
     */
    public static int getLabelRes(DirectoryPhoneNumber number) {
        int type = number.getType();
        return type == Phone.TYPE_CUSTOM ? 0 : Phone.getTypeLabelResource(type);
    }
}
