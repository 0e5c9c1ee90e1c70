package com.belrito.android.xsilibrary.directory;

/**
 * An entry of a directory list (a directory search result) that can be shown on a contact card.
 */
public interface ListDataEntry {
}
