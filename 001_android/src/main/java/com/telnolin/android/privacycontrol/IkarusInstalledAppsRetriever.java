package com.telnolin.android.privacycontrol;

import android.content.Context;

import java.util.Set;

/**
 * <p>Do not use this class.</p>
 * 
 * <p>For all installed packages use the methods in {@link android.content.pm.PackageManager}.</p>
 * 
 * <p>For all installed non-system packages use the utility methods provided by
 * {@link com.telnolin.android.utils.IkarusInstalledAppsRetriever}.</p>
 */
@Deprecated
public final class IkarusInstalledAppsRetriever {
	/**
	 * Static delegating facade. Each method forwards to the class of the same simple name in the
	 * utils package, which is why those calls are fully qualified.
	 */
	private IkarusInstalledAppsRetriever() {
		// not to be instantiated
	}

	/**
	 * Delegates to
	 * {@link com.telnolin.android.utils.IkarusInstalledAppsRetriever#retrieveInstalledApps(android.content.Context)}.
	 */
	public static Set<String> retrieveInstalledApps(Context context) {
		return com.telnolin.android.utils.IkarusInstalledAppsRetriever.retrieveInstalledApps(context);
	}

	/**
	 * @see com.telnolin.android.utils.IkarusInstalledAppsRetriever#retrieveInstalledNonSystemApps(android.content.Context) 
	 */
	public static Set<String> retrieveInstalledNonSystemApps(Context context) {
		return com.telnolin.android.utils.IkarusInstalledAppsRetriever.retrieveInstalledNonSystemApps(context);
	}

}
