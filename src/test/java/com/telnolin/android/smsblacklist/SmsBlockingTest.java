package com.telnolin.android.smsblacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.telnolin.android.Hosting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK keeps the context it was initialized with, so each test that uses it has a JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsBlockingTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	private void listen() {
		IkarusSmsBlacklist.registerListener(new IkarusSmsBlacklistListener() {
			public void onSmsBlacklistChanged() {
				heard.add("changed");
			}

			public void onSmsBlocked(String phoneNumber) {
				heard.add("blocked " + phoneNumber);
			}
		});
	}

	private List<String> items() {
		List<String> items = new ArrayList<>();
		for (BlacklistItem item : IkarusSmsBlacklist.getItems()) {
			items.add(item.getPhoneNumber() + " " + item.getHitCount());
		}
		return items;
	}

	@Test
	public void blocksSmsFromListedNumbers() {
		listen();
		IkarusSmsBlacklist.addPhoneNumber("+43 660 1234567");
		IkarusSmsBlacklist.enable(true);

		assertFalse(Hosting.deliverSms(context, "+436601234567", "Buy now"));
		assertTrue(Hosting.deliverSms(context, "+436609999999", "Hello"));
		assertTrue(heard.contains("blocked +436601234567"));
		assertEquals(1, IkarusSmsBlacklist.getHitCount("+436601234567"));
		assertEquals(1, IkarusSmsBlacklist.getHitCountTotal());
		assertEquals(Arrays.asList("+436601234567 1"), items());

		IkarusSmsBlacklist.enable(false);
		assertTrue(Hosting.deliverSms(context, "+436601234567", "Buy now"));
		assertEquals(1, IkarusSmsBlacklist.getHitCountTotal());
	}
}
