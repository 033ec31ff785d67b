package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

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

	private void insertSim(String subscriberId) {
		shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId(subscriberId);
		context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void savesTheFirstSimOnceThePermissionIsGranted() {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.app";
		app.requestedPermissions = new String[] {Manifest.permission.READ_PHONE_STATE};
		app.requestedPermissionsFlags = new int[] {0};
		shadowOf(context.getPackageManager()).installPackage(app);
		Context appContext = new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "com.example.app";
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
		IkarusSimChangeDetector.initialize(appContext);
		IkarusSimChangeDetector.registerListener(new IkarusSimChangeDetector.Listener() {
			public void onSimChanged(String previousSimCardId, String currentSimCardId) {
				heard.add(previousSimCardId + " -> " + currentSimCardId);
			}

			public void onPermissionNotAvailable(String permissionThatIsNotAvailable) {
				heard.add("missing " + permissionThatIsNotAvailable);
			}
		});
		IkarusSimChangeDetector.enable(true);

		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.example.app").requestedPermissionsFlags =
				new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
		insertSim("232010000000001");
		assertTrue(heard.isEmpty());
		insertSim("232010000000002");
		assertEquals(List.of("232010000000001 -> 232010000000002"), heard);
	}
}
