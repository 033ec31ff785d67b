/*
 * Checks the device-administrator flow. Asking for admin rights starts the platform's add-admin
 * screen for IkarusAdminReceiver, either from a plain context or for a result from an activity.
 * The reported state follows the receiver's onEnabled and onDisabled callbacks. The test invokes
 * those callbacks itself after changing the shadow DevicePolicyManager, as the platform would.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminTest {
	@Test
	public void becomesAndStopsBeingDeviceAdministrator() {
		Application context = RuntimeEnvironment.getApplication();
		ComponentName admin = new ComponentName(context, IkarusAdminReceiver.class);

		IkarusDeviceAdminstratorControl.setAppAsDeviceAdministrator(context);
		Intent request = shadowOf(context).getNextStartedActivity();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
		// The extra names the receiver component the user is asked to activate.
		assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		Activity activity = Robolectric.setupActivity(Activity.class);
		// The activity overload starts the screen for a result, so the caller gets the user's
		// answer under request code 7.
		IkarusDeviceAdminstratorControl.setAppAsDeviceAdministrator(activity, 7);
		ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(7, forResult.requestCode);
		assertEquals(admin, forResult.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		// Still false: the request alone activates nothing.
		assertFalse(IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context));
		DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
		shadowOf(devicePolicyManager).setActiveAdmin(admin);
		// The enable callback is invoked by hand after the shadow marks the admin active.
		new IkarusAdminReceiver().onEnabled(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
		assertTrue(IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context));

		IkarusDeviceAdminstratorControl.removeAppAsDeviceAdministrator(context);
		// Removal deactivates the admin in DevicePolicyManager at once; the disable callback then
		// follows as the platform would send it.
		assertFalse(devicePolicyManager.isAdminActive(admin));
		new IkarusAdminReceiver().onDisabled(context, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
		assertFalse(IkarusDeviceAdminstratorControl.isAppDeviceAdministrator(context));
	}
}
