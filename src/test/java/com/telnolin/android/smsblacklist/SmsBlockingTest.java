/*
 * Checks that with the blacklist enabled an SMS from a listed number is refused and counted while
 * others pass, and that disabling the blacklist lets the listed number through without counting
 * it.
 */
package com.telnolin.android.smsblacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnolin.android.Hosting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmsBlockingTest extends SmsBlacklistHosting {
	@Test
	public void blocksSmsFromListedNumbers() {
		listen();
		IkarusSmsBlacklist.addPhoneNumber("+43 660 123 45 67");
		IkarusSmsBlacklist.enable(true);

		// deliverSms returns false when the message was blocked.
		assertFalse(Hosting.deliverSms(context, "+436601234567", "Buy now"));
		assertTrue(Hosting.deliverSms(context, "+436609999999", "Hello"));
		assertTrue(heard.contains("blocked +436601234567"));
		assertEquals(1, IkarusSmsBlacklist.getHitCount("+436601234567"));
		// Hit counts are looked up by the normalized number, so the spaced form finds the same
		// entry.
		assertEquals(1, IkarusSmsBlacklist.getHitCount("+43 660 123 45 67"));
		assertEquals(1, IkarusSmsBlacklist.getHitCountTotal());
		assertEquals(Arrays.asList("+436601234567 1"), items());

		IkarusSmsBlacklist.enable(false);
		assertTrue(Hosting.deliverSms(context, "+436601234567", "Buy now"));
		// Still 1: a message let through while disabled adds no hit.
		assertEquals(1, IkarusSmsBlacklist.getHitCountTotal());
	}
}
