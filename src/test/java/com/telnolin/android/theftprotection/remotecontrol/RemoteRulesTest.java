/*
 * Registers a RING command that records its sender in heard and a LOCK command, then sends texts
 * through the hosting class's sms helper while changing one rule at a time: the separator, key
 * case, the password check, a filter, the device-administrator requirement, removal by class and a
 * cleared password. Every assertion pairs with the size of heard: sms gives true when no command
 * ran and false when one did.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.telnolin.android.theftprotection.IkarusAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteRulesTest extends RemoteControlHosting {
	@Test
	public void followsTheMessageRules() throws Exception {
		IkarusRemoteControl.addCommand("RING", new IkarusRemoteCommand() {
			@Override
			protected void doExecute(Context context) {
				heard.add("ring from " + getSender(context));
			}
		});
		// LOCK is registered only so that removeCommands can drop it by class later; both
		// constructor arguments are null.
		IkarusRemoteControl.addCommand("LOCK", new IkarusRemoteCommandLock(null, null));

		IkarusRemoteControl.setMessageSeparator(context, "#");
		assertTrue(sms("RING:1234"));
		// With "#" as the separator only "RING#1234" runs, and "RING:1234" is passed on.
		assertFalse(sms("RING#1234"));
		assertEquals(List.of("ring from " + OWNER), heard);
		IkarusRemoteControl.setMessageSeparator(context, ":");

		assertTrue(sms("ring:1234"));
		IkarusRemoteControl.enableCaseInsensitiveKeyComparison(true);
		// Case-insensitive comparison is never switched back off, so it stays on for the rest of
		// the test.
		assertFalse(sms("ring:1234"));
		assertEquals(2, heard.size());

		assertTrue(sms("RING"));
		IkarusRemoteControl.enablePasswordCheck(false);
		assertFalse(sms("RING"));
		IkarusRemoteControl.enablePasswordCheck(true);
		assertEquals(3, heard.size());

		IkarusRemoteControl.setFilter(new IkarusRemoteControlSmsFilter() {
			@Override
			protected boolean treatAsRemoteCommand(Context context, String sender, String text) {
				return !text.startsWith("RING");
			}
		});
		assertTrue(sms("RING:1234"));
		IkarusRemoteControl.setFilter(null);

		new IkarusAdminReceiver().onDisabled(context, new Intent());
		IkarusRemoteControl.requireDeviceAdministratorForAllCommands(context, true);
		assertTrue(sms("RING:1234"));
		IkarusRemoteControl.requireDeviceAdministratorForAllCommands(context, false);
		assertEquals(3, heard.size());

		IkarusRemoteControl.removeCommands(IkarusRemoteCommandLock.class);
		assertTrue(sms("LOCK:1234"));
		assertFalse(sms("RING:1234"));
		assertEquals(4, heard.size());

		// Without a remote-control password, the device locker's password counts.
		IkarusRemoteControlPassword.clearPassword(context);
		// The result isn't asserted, but heard stays at 4, so 1234 no longer runs RING once the
		// password is cleared.
		sms("RING:1234");
		assertEquals(4, heard.size());
		assertFalse(sms("RING:0000"));
		assertEquals(5, heard.size());
	}
}
