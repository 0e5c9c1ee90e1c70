package com.belrito.android.common.callbacks;

import java.util.ArrayList;

/**
 * Callback interface designed to retrieve a list of specified item type using the associated key.
 */
public interface ListListener {

    /**
     * Fires when a List type has been retrieved with the associated key.
     *
     * @param key  key
     * @param list list result
     */
    void onList(String key, ArrayList<String> list);
}
