/*
 * Shows that SIM-change detection initialized with a context lacking READ_PHONE_STATE starts
 * working once the permission is granted at run time, taking the first SIM seen afterwards as its
 * baseline.
 */
package com.telnolin.android.theftprotection;

import static com.telnolin.android.theftprotection.SimChangeDetectorTest.insertSim;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.telnolin.android.Hosting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * An app that initializes SIM-change detection before READ_PHONE_STATE is granted at run time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimChangeAfterGrantTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	@Test
	public void savesTheFirstSimOnceThePermissionIsGranted() {
		// The detector starts with a context that lacks the permission. The grant below changes
		// the package info of the app itself.
		IkarusSimChangeDetector.initialize(Hosting.appWithout(context, Manifest.permission.READ_PHONE_STATE));
		IkarusSimChangeDetector.registerListener(SimChangeDetectorTest.listenerInto(heard));
		IkarusSimChangeDetector.enable(true);

		// The grant reaches the app by marking its requested permission as granted in the package
		// info. This happens after the detector is already enabled.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.example.app").requestedPermissionsFlags =
				new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		insertSim(context, "232010000000001");
		// The first SIM read after the grant is only stored as the baseline, not reported.
		assertTrue(heard.isEmpty());
		insertSim(context, "232010000000002");
		// The second SIM is reported against that baseline.
		assertEquals(List.of("232010000000001 -> 232010000000002"), heard);
	}
}
