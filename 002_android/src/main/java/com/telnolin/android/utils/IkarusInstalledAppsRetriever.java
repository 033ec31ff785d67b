package com.telnolin.android.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telnolin.android.internal.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Retrieves installed apps.
 */
public final class IkarusInstalledAppsRetriever {
    
    /**
     * Static utility class, never instantiated.
     */
    private IkarusInstalledAppsRetriever() {
    }
    
    /**
     * Retrieves all installed apps, including system apps.
     * 
     * @param context
     *        The {@link Context} to retrieve installed apps from.
     * @return The set of package names of all installed apps, including
     *         system apps.
     */
    public static Set<String> retrieveInstalledApps(final Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        
        // The package manager comes from the application context, not from whatever context was
        // passed in.
        final PackageManager packageManager =
                context.getApplicationContext().getPackageManager();
                
        final Set<String> result = new HashSet<String>();
        // Flag 0 requests no extra metadata per app.
        for (final ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            // Skip entries with null ApplicationInfo or packageName
            if (app != null) {
                if (app.packageName != null) {
                    result.add(app.packageName);
                } else {
                    Log.w("null packageName");
                }
            } else {
                Log.w("null ApplicationInfo");
            }
        }
        
        // Null entries and null names are skipped above, so the set never contains null.
        assert !result.contains(null) : "result cannot contain null";
        return result;
    }
    
    /**
     * Retrieves all installed apps, excluding system apps.
     * 
     * @param context
     *        The {@link Context} to retrieve installed apps from.
     * @return The set of package names of all installed apps, excluding system
     *         apps.
     */
    public static Set<String> retrieveInstalledNonSystemApps(final Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        
        final PackageManager packageManager =
                context.getApplicationContext().getPackageManager();
                
        final Set<String> result = new HashSet<String>();
        // Entries with a null dataDir are dropped with a warning.
        for (final ApplicationInfo app : packageManager.getInstalledApplications(0)) {
            // Skip entries with null ApplicationInfo, dataDir or packageName
            if (app != null) {
                if (app.dataDir != null) {
                    // An app counts as non-system only if its dataDir starts with "/data/" and it
                    // is not flagged as a system app, which keeps its data there too on current
                    // devices. For example, "/data/data/x" is kept, while any other location is
                    // dropped without logging.
                    if (app.dataDir.startsWith("/data/") && (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        if (app.packageName != null) {
                            result.add(app.packageName);
                        } else {
                            Log.w("null packageName");
                        }
                    } else {
                        // System app
                        continue;
                    }
                } else {
                    Log.w("null dataDir");
                }
            } else {
                Log.w("null ApplicationInfo");
            }
        }
        
        assert !result.contains(null) : "result cannot contain null";
        return result;
    }
    
}
