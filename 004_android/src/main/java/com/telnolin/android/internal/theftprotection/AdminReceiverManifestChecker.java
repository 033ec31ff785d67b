/*
 * Verifies at runtime that the app's own manifest declares IkarusAdminReceiver as a receiver
 * guarded by the BIND_DEVICE_ADMIN permission, and that an XML resource named ikarus_admin_policy
 * exists. checkManifest runs the declaration check first, so a missing or unguarded receiver
 * throws before the resource lookup happens, while a missing resource is only logged.
 */
package com.telnolin.android.internal.theftprotection;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;

import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.theftprotection.IkarusAdminReceiver;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

public final class AdminReceiverManifestChecker {

    private AdminReceiverManifestChecker() {
    }

    private static void checkDeviceAdminDeclaration(Context context) {
        PackageInfo ownPackageInfo = CommonManifestChecker.getOwnPackageInfo(context);
        // A manifest without receivers has a null array; it falls through to "not declared".
        for (ActivityInfo activityInfo : ownPackageInfo.receivers == null ? new ActivityInfo[0] : ownPackageInfo.receivers) {
            // Matching is by fully qualified class name; if no receiver matches, the loop ends and
            // the not-declared exception follows.
            if (activityInfo.name.equals(IkarusAdminReceiver.class.getName())) {
                // A matching receiver with no permission, or with a different one, is rejected
                // rather than skipped.
                if (activityInfo.permission == null ||
                        !activityInfo.permission.equals(Manifest.permission.BIND_DEVICE_ADMIN)) {
                    throw new ManifestRequirementsNotMetException(IkarusAdminReceiver.class.getName() + " declared, but " +
                            "without android:permission set to \"" + Manifest.permission.BIND_DEVICE_ADMIN + "\"");
                }
                return;
            }
        }
        throw new ManifestRequirementsNotMetException(IkarusAdminReceiver.class.getName() + " not declared");
    }

    private static void checkXmlFile(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when no resource of that name and type exists in the app's own
        // package.
        int id = resources.getIdentifier("ikarus_admin_policy", "xml", context.getPackageName());
        if (id == 0) {
            Log.e("res/xml/ikarus_admin_policy.xml not found");
        }
    }

    /**
     * If there is something wrong with the device admin declaration,
     * ManifestRequirementsNotMetException will be thrown.
     */
    public static void checkManifest(Context context) {
        checkDeviceAdminDeclaration(context);
        checkXmlFile(context);
    }

}
