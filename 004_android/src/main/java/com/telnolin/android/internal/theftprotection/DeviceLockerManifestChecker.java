/*
 * Verifies that the app holds the DISABLE_KEYGUARD and WAKE_LOCK permissions, then runs the
 * device-admin receiver checks, throwing ManifestRequirementsNotMetException at the first
 * requirement that fails.
 */
package com.telnolin.android.internal.theftprotection;

import android.Manifest;
import android.content.Context;

import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

public final class DeviceLockerManifestChecker {

    private DeviceLockerManifestChecker() {
    }

    private static void checkPermission(Context context, String permission) {
        if (!IkarusPermissionChecker.hasOwnAppPermission(context, permission)) {
            // The exception message is just the missing permission's name, for example
            // android.permission.WAKE_LOCK.
            throw new ManifestRequirementsNotMetException(permission);
        }
    }

    /**
     * If there is something wrong with the device locker declaration,
     * ManifestRequirementsNotMetException will be thrown.
     */
    public static void checkManifest(Context context) {
        checkPermission(context, Manifest.permission.DISABLE_KEYGUARD);
        checkPermission(context, Manifest.permission.WAKE_LOCK);
        // Runs last, so a missing permission is reported before any receiver problem.
        AdminReceiverManifestChecker.checkManifest(context);
    }

}
