package com.telnolin.android.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public final class IkarusPermissionChecker {
	public static interface Listener {
		public void onPermissionMissing();
		public void onAllPermissionsAvailable();
	}
	
	/**
	 * Access to this list is not synchronized, so registration and checks stay on one thread.
	 */
	private final static List<Listener> LISTENERS = new ArrayList<Listener>();
	
	private IkarusPermissionChecker() {
		
	}
	
	/**
	 * @return A list of permissions declared in the manifest that are not granted at the moment. If this list is empty, all permissions 
	 * declared in the manifest are treated as granted and the listeners are notified of it. On devices below Android 6 (API 23), 
	 * permissions are granted during installation, so the list is always empty there. 
	 */
	public static List<String> getMissingPermissions(final Context context) {
		final List<String> missingPermissions = new ArrayList<String>();

		// Below API 23 the list stays empty, so listeners are told all permissions are available.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				final String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;

				if (permissions != null) {
					for (String permission : permissions) {
						if (!hasOwnAppPermission(context, permission)) {
							missingPermissions.add(permission);
						}
					}
				}
			} catch (PackageManager.NameNotFoundException nameNotFoundException) {
				// After a failed lookup the list stays empty, which also notifies listeners that
				// all permissions are available.
				Log.e("Reading app permissions failed.");
			}
		}

		if (missingPermissions.isEmpty()) {
			notifyListenersAllPermissionsAvailable();
		}

		return missingPermissions;
	}

	/**
	 * Checks if all permissions declared in the manifest are granted and notifies the listeners of the result.
	 * On devices below Android 6 (API 23), it always returns true because permissions are granted during installation. 
	 * It also returns true if the declared permissions cannot be read.
	 */
	public static boolean checkAllPermissionsGranted(Context context) {
		boolean allPermissionsGranted = true;
		
		// Unlike getMissingPermissions, no listener is notified below API 23, when nothing is
		// requested, or when the lookup fails; only the return value is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {			
			try {
				String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;				

				if (permissions != null) {
					for (String permission : permissions) {
						if (!hasOwnAppPermission(context, permission)) {
							allPermissionsGranted = false;
							notifyListenersPermissionMissing();
							// Stops at the first missing permission, so each check sends at most
							// one onPermissionMissing.
							break;
						}
					}
					
					if (allPermissionsGranted) {
						notifyListenersAllPermissionsAvailable();
					}					
				}
			} catch (PackageManager.NameNotFoundException nameNotFoundException) {
				Log.e("Reading app permissions failed.");
			}
		}
		
		return allPermissionsGranted;
	}
	
	/**
	 * @param context Must not be null
	 * @param permission The name of the permission to check. Must not be null. The permission must not be a permission group.
	 * @return true if the app's own permission has been granted or the check failed, false otherwise.
	 */
	public static boolean hasOwnAppPermission(Context context, String permission) {
		assert context != null: "context cannot be null";
		assert permission != null;

		boolean hasPermission = true;
		PackageManager packageManager = context.getPackageManager();				

		try {
			// Any exception, not only a failed lookup, leaves hasPermission true.
			hasPermission = packageManager.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
		} catch (Exception ex) {
			Log.e("Cannot find out whether app has permission, will assume true", ex);
		}

		return hasPermission;
	}

	private static void notifyListenersPermissionMissing(){
		for (Listener listener : LISTENERS) {
			listener.onPermissionMissing();
		}
	}

	private static void notifyListenersAllPermissionsAvailable(){
		for (Listener listener : LISTENERS) {
			listener.onAllPermissionsAvailable();
		}
	}

	public static void registerListener(Listener listener){
		// Null is ignored. The same listener can be added twice and is then notified twice.
		if (listener != null) {
			LISTENERS.add(listener);
		}
	}

	public static void unregisterListener(Listener listener){
		LISTENERS.remove(listener);
	}
}
