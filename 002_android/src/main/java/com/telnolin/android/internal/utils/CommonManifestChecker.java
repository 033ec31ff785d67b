package com.telnolin.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class CommonManifestChecker {
	private CommonManifestChecker() {
		
	}
	
	/**
	 * @throws AssertionError if context is null (only if assertions are turned on)
	 * @return the package info for this application or null if it does not exist (which should never be the case)
	 */
	public static PackageInfo getOwnPackageInfo(Context context) {
		assert context != null: "context cannot be null";
		
		PackageInfo packageInfo;		
		try {
			// These flags fill in activities, receivers and services, including disabled ones, so
			// callers can inspect every declared component.
			packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES | PackageManager.GET_DISABLED_COMPONENTS);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("Fatal error, own app not found", ex);
			// Callers must handle null here; the lookup failure is only logged, not rethrown.
			packageInfo = null;
		} 
		
		return packageInfo;
	}

	/**
	 * @param packageInfo
	 * @return true if packageInfo names an Application subclass, false otherwise
	 */
	public static boolean hasApplicationSubclass(PackageInfo packageInfo) {
		// Throws NullPointerException if packageInfo itself is null.
		return packageInfo.applicationInfo != null && packageInfo.applicationInfo.className != null;
	}
}
