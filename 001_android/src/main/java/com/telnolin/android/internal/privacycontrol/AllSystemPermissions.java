package com.telnolin.android.internal.privacycontrol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import com.telnolin.android.internal.utils.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*package*/ final class AllSystemPermissions {

	/*--- Attributes ------------------------------------------------------*/

	private static Set<String> permissions = null;

	/*-------------------------------------------------------[ Private ]---*/

	private AllSystemPermissions() {}

	/**
	 * Collects permission names group by group. A group whose query throws is logged and skipped,
	 * so the result can be partial but is never null.
	 */
	private static Set<String> doGet(Context context) {
		assert context != null : "context cannot be null";

		Set<String> result = new HashSet<>();
		PackageManager manager = context.getApplicationContext().getPackageManager();
		List<PermissionGroupInfo> list = manager.getAllPermissionGroups(0);
		for (PermissionGroupInfo groupInfo : list) {
			try {
				List<PermissionInfo> groupPermissions = manager.queryPermissionsByGroup(groupInfo.name, 0);
				for (PermissionInfo permissionInfo : groupPermissions) {
					// String.valueOf turns a null name into the text "null" instead of failing.
					result.add(String.valueOf(permissionInfo.name));
				}
			} catch (Exception e) {
				Log.e("Could not retrieve system permissions", e);
			}
		}

		return result;
	}

	/*----------------------------------------------------------[ Other ]---*/

	/**
	 * Retrieve all system permissions that exist on the device.
	 *
	 * <p>This method does offer caching, but it is not time critical.
	 * Therefore, no initialize method exists.
	 *
	 * @param context The context to use to access the system.
	 * @return the set of permissions
	 */
	/*package*/ synchronized static Set<String> get(Context context) {
		assert context != null : "context cannot be null";

		// Only null triggers a lookup, so an empty or partial first result is kept for the life of
		// the process and shared by every caller.
		if(permissions == null)
			permissions = doGet(context);

		return permissions;
	}
}
