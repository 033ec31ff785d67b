/*
 * Checks that, once started, the app blocker opens the example block screen each time a listed
 * package comes to the front, and stays quiet for other packages and after stop. A package set
 * that contains an empty or null name is rejected as a whole and leaves the earlier set in place.
 */
package com.telnolin.android.appblocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telnolin.android.example.ExampleBlockScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppBlockerTest extends UsageStatsHosting {
	/**
	 * getNextStartedActivity removes the intent it returns, so consecutive calls see consecutive
	 * launches. The new-task flag is needed because the screen is started from outside an
	 * activity, and the mask tests that bit alone.
	 */
	private void assertBlockScreenFor(String packageName) {
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(ExampleBlockScreen.class.getName(), intent.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertEquals(packageName, intent.getStringExtra(IkarusAppBlocker.getBlockScreenActivityIntentExtraKey()));
	}

	@Test
	public void opensTheBlockScreenOverBlockedApps() {
		allowUsageStats(true);
		createDetectorService();
		Set<String> blocked = new HashSet<>(Arrays.asList("com.example.game", "com.example.chat"));
		IkarusAppBlocker.setAppsToBeBlocked(blocked);
		assertEquals(blocked, IkarusAppBlocker.getAppsToBeBlocked());
		// A valid first entry does not save the list: the whole call fails, and getAppsToBeBlocked
		// still returns the earlier set.
		assertThrows(IkarusAppBlockerIllegalPackageNameException.class,
				() -> IkarusAppBlocker.setAppsToBeBlocked(Arrays.asList("com.example.mail", "")));
		assertThrows(IkarusAppBlockerIllegalPackageNameException.class,
				() -> IkarusAppBlocker.setAppsToBeBlocked(Arrays.asList("com.example.mail", null)));
		assertEquals(blocked, IkarusAppBlocker.getAppsToBeBlocked());

		IkarusAppBlocker.start();
		bringToFront("com.example.game");
		assertBlockScreenFor("com.example.game");
		bringToFront("com.example.mail");
		// Null means no activity was started for a package that is not listed.
		assertNull(shadowOf(context).getNextStartedActivity());
		bringToFront("com.example.chat");
		assertBlockScreenFor("com.example.chat");

		// After stop, a listed package no longer brings up the screen.
		IkarusAppBlocker.stop();
		bringToFront("com.example.game");
		assertNull(shadowOf(context).getNextStartedActivity());
	}
}
