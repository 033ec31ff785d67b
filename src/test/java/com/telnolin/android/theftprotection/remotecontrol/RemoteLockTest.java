/*
 * Sends lock commands by SMS with a wrong password, with the right one, and with no device
 * password saved. It checks the wrong-password handler, the reply, the listener and the password
 * set on the device.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.telnolin.android.theftprotection.IkarusDeviceLockerPassword;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteLockTest extends RemoteControlHosting {
	@Test
	public void locksByRemoteCommand() throws Exception {
		// Outside the GSM alphabet, a reply is sent as one UCS-2 message of at most 70 characters.
		String notLocked = "Устройство не заблокировано. ".repeat(4);
		// The second text is the reply sent when no lock happens.
		IkarusRemoteControl.addCommand("LOCK", new IkarusRemoteCommandLock("Locked", notLocked));
		IkarusRemoteControl.setWrongPasswordHandler(new IkarusRemoteControlWrongPasswordHandler() {
			@Override
			protected void onWrongPassword(Context context, String sender, String commandKey, String wrongPassword) {
				heard.add("wrong " + sender + " " + commandKey + " " + wrongPassword);
			}
		});

		// A wrong password still keeps the SMS from other apps and calls the handler with the
		// sender, command and password. No device password is set.
		assertFalse(sms("LOCK:9999"));
		assertEquals(List.of("wrong " + OWNER + " LOCK 9999"), heard);
		assertTrue(shadowOf(context.getSystemService(DevicePolicyManager.class)).getLastSetPassword() == null);

		heard.clear();
		assertFalse(sms("LOCK:1234"));
		assertEquals("Locked", reply());
		assertEquals(List.of("lock"), heard);
		// The device gets the locker's password "0000", not the remote one "1234" carried in the
		// SMS.
		assertEquals("0000", shadowOf(context.getSystemService(DevicePolicyManager.class)).getLastSetPassword());

		IkarusDeviceLocker.unlock();
		// With no saved device password, the next lock fails.
		IkarusDeviceLockerPassword.clearPassword(context);
		assertFalse(sms("LOCK:1234"));
		// Each repeat is 29 characters, 116 in all, so only the first 70 arrive.
		assertEquals(notLocked.substring(0, 70), reply());
	}
}
