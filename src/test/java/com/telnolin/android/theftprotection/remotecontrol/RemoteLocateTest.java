/*
 * Sends a locate command by SMS twice, once with no provider enabled and once with GPS, and checks
 * the replies and the listener. It then checks that a reply text without a placeholder is
 * rejected.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RemoteLocateTest extends RemoteControlHosting {
	@Test
	public void answersWithThePosition() throws Exception {
		// German uses a decimal comma, so a reply with dots shows that the address does not follow
		// the default locale.
		Locale.setDefault(Locale.GERMAN);
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager locationManager = shadowOf(context.getSystemService(LocationManager.class));
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		IkarusRemoteControl.addCommand("WHERE", new IkarusRemoteCommandLocate("Here: %s", "No position"));

		sms("WHERE:1234");
		// With both providers off, the second reply text is sent.
		assertEquals("No position", reply());

		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		sms("WHERE:1234");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.2081743);
		fix.setLongitude(16.3738189);
		fix.setTime(System.currentTimeMillis());
		// The fix arrives after the command, and reply() then waits for the answer built from it.
		locationManager.simulateLocation(fix);
		// The %s is replaced by the maps address. The coordinates already have seven decimals and
		// appear unchanged.
		assertEquals("Here: https://maps.google.at/?q=48.2081743,+16.3738189", reply());
		// Two commands produce only one "locate": the one answered with "No position" was not
		// reported to the listener.
		assertEquals(List.of("locate"), heard);

		// Rejected at construction because the text has no %s.
		assertThrows(IkarusRemoteCommandLocatePlaceholderException.class,
				() -> new IkarusRemoteCommandLocate("Here", "No position"));
	}
}
