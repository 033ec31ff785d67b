/*
 * Swaps in a log implementation that collects info lines, sends BOOT_COMPLETED, and checks that a
 * receiver reacted by logging a line ending in ": Starting".
 */
package com.telnolin.android.continuousexecution;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telnolin.android.utils.IkarusLog;
import com.telnolin.android.utils.IkarusLogImplementation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
	@Test
	public void startsTheAppAfterBoot() {
		Application context = RuntimeEnvironment.getApplication();
		final List<String> lines = new ArrayList<>();
		// Only info lines are kept; every other level is dropped.
		IkarusLog.setImplementation(new IkarusLogImplementation() {
			public void i(String s) { lines.add(s); }
			public void w(String s) { }
			public void e(String s) { }
			public void d(String s) { }
		});

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Broadcasts are delivered only when the main looper runs, so the check comes after idle.
		shadowOf(Looper.getMainLooper()).idle();
		// The collected lines serve as the failure message.
		assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.endsWith(": Starting")));
	}
}
