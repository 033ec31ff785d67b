/*
 * Checks adding, normalizing, removing and clearing blacklist numbers and the enable switch, and
 * that each real change is announced once to the listener.
 */
package com.telnolin.android.smsblacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsBlacklistTest extends SmsBlacklistHosting {
	@Test
	public void keepsTheList() {
		listen();
		IkarusSmsBlacklist.enable(true);
		assertTrue(IkarusSmsBlacklist.isEnabled());

		IkarusSmsBlacklist.addPhoneNumber("+43 660-1234567");
		IkarusSmsBlacklist.addPhoneNumber("0664/7654321");
		// This number counts as already listed, so no third item appears and the listener hears
		// only two changes.
		IkarusSmsBlacklist.addPhoneNumber("0660 1234567");
		// Spaces, dashes and slashes are stripped; numbers are stored as digits with any leading
		// plus.
		assertEquals(Arrays.asList("+436601234567 0", "06647654321 0"), items());
		// Change notices reach the listener only after the main looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("changed", "changed"), heard);

		// Removal finds the stored 06647654321 from "0664 7654321" after the same stripping.
		IkarusSmsBlacklist.removePhoneNumber("0664 7654321");
		assertEquals(Arrays.asList("+436601234567 0"), items());
		IkarusSmsBlacklist.clear();
		assertTrue(items().isEmpty());
		IkarusSmsBlacklist.enable(false);
		assertFalse(IkarusSmsBlacklist.isEnabled());
	}
}
