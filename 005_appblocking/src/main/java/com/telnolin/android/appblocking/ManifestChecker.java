package com.telnolin.android.appblocking;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.telnolin.android.internal.utils.CommonManifestChecker;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static checks only; it is never instantiated.
 */
final class ManifestChecker {

    private ManifestChecker() {
        //We don't want instantiation.
    }

    private static boolean hasIkarusService(final PackageInfo ownPackageInfo) {
        // A null services array is treated as no services declared.
        final List<ServiceInfo> services = ownPackageInfo.services == null ? new ArrayList<ServiceInfo>() : Arrays.asList(ownPackageInfo.services);

        //Check if our service is defined in the manifest of our package. If yes it is good.
        for (final ServiceInfo service : services) {
            // The entry must match the detector's fully qualified class name exactly.
            if ((service != null) && service.name.equals(IkarusAppLaunchDetector.class.getName())) {
                return true;
            }
        }

        return false;
    }

    static boolean hasPackageUsageStatsPermission(final Context context) {
        assert context != null : "context cannot be null";

        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            final AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

            // Only MODE_ALLOWED counts as granted; every other mode, MODE_DEFAULT included, is
            // treated as missing.
            final int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (final PackageManager.NameNotFoundException e) {
            // If the own package cannot be found, the permission is treated as not granted.
            return false;
        }
    }

    /**
     * Checks if the own package contains the service declaration and the
     * permissions required by the app launch detection.
     * @param context context to use to check
     * @throws ManifestRequirementsNotMetException if any requirement in the manifest is not met (description will be set correctly)
     */
    static void checkManifest(final Context context) {
        assert context != null : "context cannot be null";

        final PackageInfo ownPackageInfo = CommonManifestChecker.getOwnPackageInfo(context);
        // Without package info, every check is skipped and nothing is thrown.
        if (ownPackageInfo == null) {
            return;
        }

        if (!hasIkarusService(ownPackageInfo)) {
            throw new ManifestRequirementsNotMetException("IkarusAppLaunchDetector declaration");
        }

        // GET_TASKS is required only below SDK 21, where the running-tasks approach can be chosen.
        if ((Build.VERSION.SDK_INT < IkarusAppLaunchDetector.LOLLIPOP_VERSION_CODE) && !IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.GET_TASKS)) {
            throw new ManifestRequirementsNotMetException(Manifest.permission.GET_TASKS);
        }

        // A missing Application subclass only produces a warning, never an exception.
        if (!CommonManifestChecker.hasApplicationSubclass(ownPackageInfo)) {
            Log.w("There is no <application> tag in your manifest file. You are encouraged to put your IkarusAppBlocker.initialize call into an Application subclass.");
        }   
    }

}
