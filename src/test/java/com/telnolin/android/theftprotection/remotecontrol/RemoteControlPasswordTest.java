/*
 * Checks saving, comparing and clearing the remote-control password, and that its listener hears
 * each save and each removal once, in order.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlPasswordTest {
	@Test
	public void savesComparesAndClearsThePassword() {
		Application context = RuntimeEnvironment.getApplication();
		final List<String> heard = new ArrayList<>();
		// Registered before the first save, so the save is heard.
		IkarusRemoteControlPassword.registerListener(new IkarusRemoteControlPasswordListener() {
			public void onRemoteControlPasswordSaved() {
				heard.add("saved");
			}

			public void onRemoteControlPasswordRemoved() {
				heard.add("removed");
			}
		});

		assertFalse(IkarusRemoteControlPassword.isPasswordSaved(context));
		IkarusRemoteControlPassword.savePassword(context, "1234");
		assertTrue(IkarusRemoteControlPassword.isPasswordSaved(context));
		assertTrue(IkarusRemoteControlPassword.equalsSavedPassword(context, "1234"));
		// A different password compares as false rather than throwing, because a password is
		// saved.
		assertFalse(IkarusRemoteControlPassword.equalsSavedPassword(context, "0000"));
		IkarusRemoteControlPassword.clearPassword(context);
		assertFalse(IkarusRemoteControlPassword.isPasswordSaved(context));
		// One call per change: the save and the clear.
		assertEquals(List.of("saved", "removed"), heard);
	}
}
