package com.belrito.android.common.ui;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belrito.android.xsilibrary.directory.PhoneNumber;

/**
 * Labels of local address book phone number types.
 */
public final class PhoneTypeLabels {

    private PhoneTypeLabels() {
    }

    /**
     * The string resource of the number's type, or 0 for a custom type (its own label applies).
     */
    public static int getLabelRes(PhoneNumber number) {
        int type = number.getType();
        return type == Phone.TYPE_CUSTOM ? 0 : Phone.getTypeLabelResource(type);
    }
}
