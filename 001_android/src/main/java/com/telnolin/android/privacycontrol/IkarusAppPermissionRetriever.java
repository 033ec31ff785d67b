package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Utility class for retrieving the list of permissions for an app.
 * There is one method with which the list of permissions can be retrieved in general, and a second
 * method that maps the permissions to their corresponding <strong><em>rating value</em></strong> (if such a
 * rating is known and has been downloaded to this device).
 */
public final class IkarusAppPermissionRetriever {
	private IkarusAppPermissionRetriever() {
		// Not to be instantiated
	}

	/**
	 * Throws NameNotFoundException when the package is not installed. The returned info is
	 * discarded; only the lookup matters.
	 */
	private static void checkAppInstalled(Context context, String packageName) throws PackageManager.NameNotFoundException {
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		packageManager.getPackageInfo(packageName, 0);
	}


	/**
	 * Retrieves the set of permissions which an installed application has.
	 * @param context			Standard Android {@link Context}
	 * @param appPackageName	The package name of the application which we want the permissions (e.g. "com.telnolin.android.privacycontrol.testapp")
	 * @return	The set of permission names which this application has
	 */
	public static SortedSet<String> retrieveAppPermissions(Context context, String appPackageName) throws PackageManager.NameNotFoundException {
		if (context == null)
			throw new NullPointerException("context cannot be null");
		if (appPackageName == null)
			throw new NullPointerException("appPackageName cannot be null");

		// An unknown package fails here with NameNotFoundException before any per-permission check
		// runs.
		checkAppInstalled(context, appPackageName);

		SortedSet<String> result = new TreeSet<String>();
		// Only permissions listed by WeightsManager are tested, so a granted permission missing
		// from that list never appears in the result. The TreeSet keeps the names sorted and
		// unique.
		for (String permission : WeightsManager.getAllSystemPermissions(context)) {
			if (context.getApplicationContext().getPackageManager().checkPermission(permission, appPackageName) == PackageManager.PERMISSION_GRANTED) {
				result.add(permission);
			}
		}
		// Both exact spellings are dropped. Other casings of the name stay in the set.
		result.remove("receive");
		result.remove("RECEIVE");
		return result;
	}

	/**
	 * Retrieve a map from all permissions which a specific installed application has to their corresponding
	 * <strong><em>rating values</em></strong>.
	 */
	public static Map<String, Double> retrievePermissionRatings(Context context, String appPackageName) throws PackageManager.NameNotFoundException {
		if (context == null)
			throw new NullPointerException("context cannot be null");
		if (appPackageName == null)
			throw new NullPointerException("appPackageName cannot be null");

		checkAppInstalled(context, appPackageName);

		Map<String, Double> weights = WeightsManager.getAllPermissions();
		Map<String, Double> appPermissions = new HashMap<String, Double>();

		// Keys become the last dot-separated segment, e.g. "android.permission.GET_TASKS" maps to
		// "GET_TASKS". Permissions that share a suffix collapse into one entry.
		SortedSet<String> permissions = retrieveAppPermissions(context, appPackageName);

		for (String permission : permissions){
			//use the last part of the permission name (e.g. GET_TASKS)
			String[] tokens = permission.split("\\.");
			// A name made only of dots splits into an empty array. An empty name still yields one
			// empty token.
			if (tokens.length == 0) {
				Log.w("Illegal permission name " + permission);
				continue;
			}
			String lastPart = tokens[tokens.length -1];
			Double weight = weights.get(lastPart);
			// The value is null when no rating is known for that suffix, but the key is still
			// added, so callers must expect null values.
			appPermissions.put(lastPart, weight);
		}
		return appPermissions;
	}
}
