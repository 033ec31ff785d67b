/*
 * Checks that enabling the process restarter starts its service and disabling it stops that
 * service, with isEnabled following each change and enable reporting success both times.
 */
package com.telnolin.android.continuousexecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProcessRestarterTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Test
	public void enablingStartsAndDisablingStopsTheService() {
		assertFalse(IkarusProcessRestarter.isEnabled());
		// The example's Application started the app launch detector already.
		shadowOf(context).clearStartedServices();

		// Because the started list was cleared, the restarter's intent comes first, and
		// peekNextStartedService reads it without removing it.
		assertTrue(IkarusProcessRestarter.enable(context, true));
		assertTrue(IkarusProcessRestarter.isEnabled());
		Intent started = shadowOf(context).peekNextStartedService();
		assertEquals(IkarusProcessRestarter.Service.class.getName(), started.getComponent().getClassName());

		assertTrue(IkarusProcessRestarter.enable(context, false));
		assertFalse(IkarusProcessRestarter.isEnabled());
		// The stop shows up as a stopped-service intent that names the same class.
		Intent stopped = shadowOf(context).getNextStoppedService();
		assertEquals(IkarusProcessRestarter.Service.class.getName(), stopped.getComponent().getClassName());
	}
}
