/*
 * Checks when SIM changes are reported. insertSim sets a subscriber ID on the shadowed
 * TelephonyManager, broadcasts a SIM state change and idles the main looper so the receiver runs.
 * SimChangeAfterGrantTest also uses insertSim and listenerInto. The one test walks through the
 * disabled, enabled, duplicate and shutdown cases and expects a single report in total.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimChangeDetectorTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final List<String> heard = new ArrayList<>();

	static void insertSim(Application context, String subscriberId) {
		shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId(subscriberId);
		context.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));
		// The receiver runs on the main looper, so without this idle the listener would not yet
		// have been called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static IkarusSimChangeDetector.Listener listenerInto(final List<String> heard) {
		return new IkarusSimChangeDetector.Listener() {
			public void onSimChanged(String previousSimCardId, String currentSimCardId) {
				heard.add(previousSimCardId + " -> " + currentSimCardId);
			}

			public void onPermissionNotAvailable(String permissionThatIsNotAvailable) {
				heard.add("missing " + permissionThatIsNotAvailable);
			}
		};
	}

	@Test
	public void reportsAChangedSim() {
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		IkarusSimChangeDetector.registerListener(listenerInto(heard));
		// Detection stays off until enable(true) is called, so the next SIM is not reported.
		assertFalse(IkarusSimChangeDetector.isEnabled());
		insertSim(context, "232010000000001");
		assertTrue(heard.isEmpty());

		IkarusSimChangeDetector.enable(true);
		assertTrue(IkarusSimChangeDetector.isEnabled());
		insertSim(context, "232010000000002");
		insertSim(context, "232010000000002");
		// The previous ID is the SIM inserted while detection was still off. Inserting the same ID
		// again is not reported.
		assertEquals(List.of("232010000000001 -> 232010000000002"), heard);

		IkarusSimChangeDetector.enable(false);
		assertFalse(IkarusSimChangeDetector.isEnabled());
		// While detection is disabled, a new SIM is not reported.
		insertSim(context, "232010000000003");
		IkarusSimChangeDetector.enable(true);
		// After a shutdown broadcast, the next change is not reported, even though detection is
		// enabled again.
		context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		insertSim(context, "232010000000004");
		assertEquals(List.of("232010000000001 -> 232010000000002"), heard);
	}
}
