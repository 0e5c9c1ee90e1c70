/*
 * Serializes access to one EncryptedPreferenceStore: each putValue or getValue locks the wrapped
 * store, calls open so the database is ready, then performs the single read or write. The lock is
 * the store instance, so only calls through the same wrapper are ordered against each other.
 */
package com.belrito.android.common.settings;

import android.content.Context;

public final class SynchronizedPreferenceStore {

    private final EncryptedPreferenceStore store;

    public SynchronizedPreferenceStore(Context context) {
        store = new EncryptedPreferenceStore(context);
    }

    public final void putValue(String key, String value) {
        synchronized (store) {
            store.open();
            store.putValue(key, value);
            EncryptedPreferenceStore.flush();
        }
    }

    public final String getValue(String key, String defaultValue) {
        synchronized (store) {
            String result = null;
            store.open();
            result = store.getValue(key, defaultValue);
            EncryptedPreferenceStore.flush();
            return result;
        }
    }
}
