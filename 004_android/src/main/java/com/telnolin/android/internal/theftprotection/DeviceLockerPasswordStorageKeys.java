/*
 * Defines the two string storage keys under which a device-locker password can be kept, one named
 * for a hash and one for an unhashed value. Both default to "", which Password treats as nothing
 * saved.
 */
package com.telnolin.android.internal.theftprotection;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

@StringEncryption
public final class DeviceLockerPasswordStorageKeys {

    private DeviceLockerPasswordStorageKeys() {
    }

    public static final StringStorageKey STORAGE_KEY
            = StorageKey.newInstance("com.telnolin.android.theftprotection.passwordHash", "");

    public static final StringStorageKey STORAGE_KEY_NOT_HASHED
            = StorageKey.newInstance("com.telnolin.android.theftprotection.passwordNotHashed", "");

}
