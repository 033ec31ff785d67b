/*
 * Tests three utilities against Robolectric's package manager. The installed-app retrievers in two
 * packages must return equal sets and keep FLAG_SYSTEM packages out of the non-system set. The log
 * router must hand each line to the implementation the app sets. The permission checker compares
 * requested permissions with granted flags and tells a registered listener. Packages are only
 * recorded in the shadow package manager, so their names, data folders, flags and grants are all
 * that matters.
 */
package com.telnolin.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.telnolin.android.internal.utils.IkarusPermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Records a package in Robolectric's shadow package manager with the given data folder and
	 * ApplicationInfo flags, so the retrievers see it as installed; nothing is created in that
	 * folder.
	 */
	private void install(String packageName, String dataDir, int flags) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.dataDir = dataDir;
		packageInfo.applicationInfo.flags = flags;
		shadowOf(context.getPackageManager()).installPackage(packageInfo);
	}

	@Test
	public void listsInstalledAppsAndNonSystemApps() {
		install("com.example.system1", "/system/app/system1", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.system2", "/system/priv-app/system2", ApplicationInfo.FLAG_SYSTEM);
		// system3 has FLAG_SYSTEM but a data folder under /data/user, and the test expects it to
		// be left out of the non-system set, so the flag decides here and the folder does not.
		install("com.example.system3", "/data/user/0/com.example.system3", ApplicationInfo.FLAG_SYSTEM);
		install("com.example.user1", "/data/data/com.example.user1", 0);
		install("com.example.user2", "/data/user/0/com.example.user2", 0);

		// containsAll is used instead of equals because the package manager also lists packages
		// this test did not install, such as the test app itself.
		Set<String> all = IkarusInstalledAppsRetriever.retrieveInstalledApps(context);
		assertTrue(all.containsAll(Arrays.asList("com.example.system1", "com.example.system2",
				"com.example.user1", "com.example.user2")));
		Set<String> nonSystem = IkarusInstalledAppsRetriever.retrieveInstalledNonSystemApps(context);
		assertTrue(nonSystem.containsAll(Arrays.asList("com.example.user1", "com.example.user2")));
		assertFalse(nonSystem.contains("com.example.system1"));
		assertFalse(nonSystem.contains("com.example.system2"));
		assertFalse(nonSystem.contains("com.example.system3"));

		// The privacycontrol copy of the retriever must return exactly the same sets as the utils
		// one.
		assertEquals(all, com.telnolin.android.privacycontrol.IkarusInstalledAppsRetriever.retrieveInstalledApps(context));
		assertEquals(nonSystem, com.telnolin.android.privacycontrol.IkarusInstalledAppsRetriever.retrieveInstalledNonSystemApps(context));
	}

	@Test
	public void routesLogLinesToTheAppsImplementation() {
		final List<String> lines = new ArrayList<>();
		// Each level puts its own letter in front of the line, so the assertions can tell a
		// warning from the other levels.
		IkarusLog.setImplementation(new IkarusLogImplementation() {
			public void i(String s) { lines.add("I " + s); }
			public void w(String s) { lines.add("W " + s); }
			public void e(String s) { lines.add("E " + s); }
			public void d(String s) { lines.add("D " + s); }
		});
		// The device locker is initialized already: a second call logs a warning.
		com.telnolin.android.theftprotection.IkarusDeviceLocker.initialize(context,
				com.telnolin.android.example.ExampleInformationActivity.class);
		assertEquals(1, lines.size());
		// The expected line is "W ", then the device locker's class name and a dot followed by
		// more text, then ": " and the message; only the two ends are checked.
		assertTrue(lines.get(0), lines.get(0).startsWith("W com.telnolin.android.theftprotection.IkarusDeviceLocker."));
		assertTrue(lines.get(0), lines.get(0).endsWith(": Multiple initialize calls, returning"));

		// After null, nothing more reaches lines: the same second initialize call leaves its size
		// at one.
		IkarusLog.setImplementation(null);
		com.telnolin.android.theftprotection.IkarusDeviceLocker.initialize(context,
				com.telnolin.android.example.ExampleInformationActivity.class);
		assertEquals(1, lines.size());
	}

	@Test
	public void reportsPermissionsThatAreNotGranted() {
		final List<String> heard = new ArrayList<>();
		IkarusPermissionChecker.registerListener(new IkarusPermissionChecker.Listener() {
			public void onPermissionMissing() { heard.add("missing"); }
			public void onAllPermissionsAvailable() { heard.add("all"); }
		});
		// Robolectric grants the own package every permission it requests, so the app is looked at
		// under the name of an installed package whose grants the test sets.
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.app";
		app.requestedPermissions = new String[] {Manifest.permission.INTERNET, Manifest.permission.SEND_SMS,
				Manifest.permission.READ_CONTACTS};
		// Flags line up with requestedPermissions by index, so only INTERNET counts as granted.
		app.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, 0, 0};
		shadowOf(context.getPackageManager()).installPackage(app);
		Context appContext = new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "com.example.app";
			}
		};

		// Missing permissions come back in the order they were requested.
		assertEquals(Arrays.asList(Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS),
				IkarusPermissionChecker.getMissingPermissions(appContext));
		assertFalse(IkarusPermissionChecker.checkAllPermissionsGranted(appContext));
		// Both calls together produced a single "missing", so only one notification was made.
		assertEquals(Arrays.asList("missing"), heard);

		// getInternalMutablePackageInfo returns the record the shadow holds, so changing its flags
		// grants all three permissions without installing the package again.
		PackageInfo granted = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.example.app");
		granted.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED,
				PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
		assertTrue(IkarusPermissionChecker.getMissingPermissions(appContext).isEmpty());
		assertTrue(IkarusPermissionChecker.checkAllPermissionsGranted(appContext));
		// The two calls above add two "all" entries, while the earlier pair added only one
		// "missing".
		assertEquals(Arrays.asList("missing", "all", "all"), heard);
	}
}
