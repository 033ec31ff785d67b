/*
 * Defines the storage keys for SIM-change detection, all under one package-style prefix.
 */
package com.telnolin.android.internal.theftprotection;

import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

public final class SimChangePreferenceKeys {

    private static String getFullKey(String id) {
        // For example, getFullKey("previousSimCardId") yields
        // "com.telnolin.android.theftprotection.previousSimCardId".
        return "com.telnolin.android.theftprotection." + id;
    }

    public static final BooleanStorageKey SIM_CHANGE_DETECTION_ENABLED
            = StorageKey.newInstance(getFullKey("simChangeProtectionEnabled"), false);

    /**
     * Written by CurrentSim.set. It defaults to "", the same value CurrentSim.get returns when no
     * subscriber ID is available.
     */
    public static final StringStorageKey PREVIOUS_SIM_CARD_ID
            = StorageKey.newInstance(getFullKey("previousSimCardId"), "");

    public static final BooleanStorageKey SIM_CHANGE_DETECTION_INITIALIZED
            = StorageKey.newInstance(getFullKey("simChangeDetectionInitialized"), false);

}
