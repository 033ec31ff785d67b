/*
 * Checks the device-lock password store and the deprecated IkarusPassword class, which the second
 * test shows reads and writes the same saved password.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void savesComparesAndClearsThePassword() {
		assertFalse(IkarusDeviceLockerPassword.isPasswordSaved(context));
		// Comparing when no password is saved throws NoIkarusPasswordAvailableException instead of
		// returning false.
		assertThrows(NoIkarusPasswordAvailableException.class,
				() -> IkarusDeviceLockerPassword.equalsSavedPassword(context, "1234"));

		IkarusDeviceLockerPassword.savePassword(context, "1234");
		assertTrue(IkarusDeviceLockerPassword.isPasswordSaved(context));
		assertTrue(IkarusDeviceLockerPassword.equalsSavedPassword(context, "1234"));
		assertFalse(IkarusDeviceLockerPassword.equalsSavedPassword(context, "4321"));
		IkarusDeviceLockerPassword.clearPassword(context);
		assertFalse(IkarusDeviceLockerPassword.isPasswordSaved(context));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theDeprecatedFacadeKeepsTheSamePassword() {
		IkarusPassword.savePassword(context, "secret");
		assertTrue(IkarusPassword.isPasswordSaved(context));
		// A password saved through IkarusPassword is seen by IkarusDeviceLockerPassword, so both
		// use one store.
		assertTrue(IkarusDeviceLockerPassword.equalsSavedPassword(context, "secret"));
		assertTrue(IkarusPassword.equalsSavedPassword(context, "secret"));
		assertFalse(IkarusPassword.equalsSavedPassword(context, "other"));
		IkarusPassword.clearPassword(context);
		assertFalse(IkarusDeviceLockerPassword.isPasswordSaved(context));
		// Clearing through the deprecated class also clears the password for the new one, and
		// comparing afterwards throws again.
		assertThrows(NoIkarusPasswordAvailableException.class, () -> IkarusPassword.equalsSavedPassword(context, "secret"));
	}
}
