/*
 * Shared base for the SMS blacklist tests. listen registers a listener that records changes and
 * blocked numbers in heard. items renders the stored list as "number hitcount" lines, so tests can
 * compare it with a plain list of strings.
 */
package com.telnolin.android.smsblacklist;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SMS blacklist tests share: the listener's notes and the list as text. The SDK keeps the
 * context it was initialized with, so each test that uses it has a class and a JVM of its own.
 */
abstract class SmsBlacklistHosting {
	final Application context = RuntimeEnvironment.getApplication();
	final List<String> heard = new ArrayList<>();

	void listen() {
		IkarusSmsBlacklist.registerListener(new IkarusSmsBlacklistListener() {
			public void onSmsBlacklistChanged() {
				heard.add("changed");
			}

			public void onSmsBlocked(String phoneNumber) {
				heard.add("blocked " + phoneNumber);
			}
		});
	}

	/**
	 * Keeps the order that getItems returns, so assertions also check the list order.
	 */
	List<String> items() {
		List<String> items = new ArrayList<>();
		for (BlacklistItem item : IkarusSmsBlacklist.getItems()) {
			items.add(item.getPhoneNumber() + " " + item.getHitCount());
		}
		return items;
	}
}
