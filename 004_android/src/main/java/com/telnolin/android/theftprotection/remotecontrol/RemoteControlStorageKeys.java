/*
 * Defines the stored settings that the SMS receiver reads: a sender value, whether every command
 * needs device admin (default false), and the command/password separator (default ":").
 */
package com.telnolin.android.theftprotection.remotecontrol;

import com.telnolin.android.internal.utils.storage.BooleanStorageKey;
import com.telnolin.android.internal.utils.storage.StorageKey;
import com.telnolin.android.internal.utils.storage.StringStorageKey;

final class RemoteControlStorageKeys {

    private RemoteControlStorageKeys() {
    }

    /**
     * For example, "remoteControlSender" becomes
     * "com.telnolin.android.theftprotection.remotecontrol.remoteControlSender". Changing the
     * prefix orphans stored values.
     */
    private static String getFullKey(String keyPostfix) {
        return "com.telnolin.android.theftprotection.remotecontrol." + keyPostfix;
    }



    static final StringStorageKey REMOTE_CONTROL_SENDER = StorageKey.newInstance(
            getFullKey("remoteControlSender"), "");

    /**
     * When true, onReceive ignores every SMS unless the app is device administrator.
     */
    static final BooleanStorageKey REQUIRE_DEVICE_ADMIN_FOR_ALL_COMMANDS = StorageKey.newInstance(
            getFullKey("requireDeviceAdminForAllCommands"), false);

    /**
     * processSms quotes this value before splitting, so any character sequence can serve as the
     * separator.
     */
    static final StringStorageKey COMMAND_PASSWORD_SEPARATOR = StorageKey.newInstance(
            getFullKey("commandPasswordSeparator"), ":");
}
