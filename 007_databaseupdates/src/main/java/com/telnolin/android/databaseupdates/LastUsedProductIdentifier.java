/*
 * Keeps the product identifier used by the most recent database update in persistent key-value
 * storage. DatabaseUpdateTask writes it, and IkarusDatabaseUpdater.getLastUsedProductIdentifier
 * reads it back.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

final class LastUsedProductIdentifier {
    /**
     * The namespaced key is built once, at class load. The default is an empty string, returned
     * until set is first called.
     */
    private static final StringStorageKey LAST_USED_PRODUCT_IDENTIFIER =
            StorageKey.newInstance(getFullKey("lastUsedProductIdentifier"), "");

    private LastUsedProductIdentifier() {
        // no instance
    }

    @StringEncryption
    private static String getFullKey(String id) {
        return "com.telnolin.android.databaseupdates." + id;
    }

    static void set(Context context, String productIdentifier) {
        assert context != null : "context cannot be null";
        assert productIdentifier != null : "product identifier cannot be null";
        LAST_USED_PRODUCT_IDENTIFIER.set(context, productIdentifier);
    }

    static String get(Context context) {
        assert context != null : "context cannot be null";
        return LAST_USED_PRODUCT_IDENTIFIER.get(context);
    }
}
