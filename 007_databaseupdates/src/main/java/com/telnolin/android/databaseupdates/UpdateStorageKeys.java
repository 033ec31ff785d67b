package com.telnolin.android.databaseupdates;

import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;

/**
 * A collection of keys to be used for the data in the storage.
 */
public class UpdateStorageKeys {
    private UpdateStorageKeys() {
        // no instance
    }

    private static String getFullKey(String id) {
        return "com.telnolin.android.databaseupdates." + id;
    }

    /**
     * Defaults to true, so UDB files are used unless enableUDBDownload turns them off.
     */
    static final BooleanStorageKey DOWNLOAD_UDB = StorageKey.newInstance(getFullKey("downloadUdb"), true);
}
