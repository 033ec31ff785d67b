/*
 * Sends the same WIPE text with device administration off and then on, and checks the reply, the
 * shadow's wipe count and heard. The first constructor argument is the reply on success and the
 * second is the reply on refusal.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;

import com.telnolin.android.theftprotection.IkarusAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteWipeTest extends RemoteControlHosting {
	@Test
	public void wipesOnlyAsDeviceAdministrator() throws Exception {
		DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
		IkarusRemoteControl.addCommand("WIPE", new IkarusRemoteCommandWipe("Wiping", "Cannot wipe"));

		new IkarusAdminReceiver().onDisabled(context, new Intent());
		// Without administrator rights the command answers with its refusal text and never calls
		// wipeData.
		sms("WIPE:1234");
		assertEquals("Cannot wipe", reply());
		assertEquals(0, shadowOf(devicePolicyManager).getWipeCalledTimes());
		assertTrue(heard.isEmpty());

		new IkarusAdminReceiver().onEnabled(context, new Intent());
		sms("WIPE:1234");
		assertEquals("Wiping", reply());
		assertEquals(1, shadowOf(devicePolicyManager).getWipeCalledTimes());
		assertEquals(List.of("wipe"), heard);
	}
}
