/*
 * Declares two string storage keys with empty defaults for the remote-control password, one named
 * for its hashed form and one for an unhashed form.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

@StringEncryption
public final class RemoteControlPasswordStorageKeys {

    private RemoteControlPasswordStorageKeys() {}

    public static final StringStorageKey STORAGE_KEY = StorageKey.newInstance(
            "com.telnolin.android.theftprotection.remotecontrol.passwordHash", "");

    public static final StringStorageKey STORAGE_KEY_NOT_HASHED = StorageKey.newInstance(
            "com.telnolin.android.theftprotection.remotecontrol.passwordNotHashed", "");
}
