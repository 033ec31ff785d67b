/*
 * Exercises location tracking against the shadowed LocationManager. setUp turns both providers
 * off, and each test enables only the ones it needs. A test starts a run with runAndIdle, feeds
 * fixes with simulateLocation and idles the main looper so callbacks are delivered. The subclass
 * built by trackingIn turns every callback into a string in heard. The tests compare heard as a
 * whole list, which checks both the order of calls and the absence of extra ones.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telnolin.android.Hosting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager locationManager = shadowOf(context.getSystemService(LocationManager.class));
	private final List<String> heard = new ArrayList<>();
	/**
	 * Built in a field initializer, so each test gets a fresh instance that records into that
	 * test's heard list.
	 */
	private final IkarusLocationTracking tracking = trackingIn(context);

	/**
	 * Takes the context as a parameter so a test can pass one that lacks a permission.
	 */
	private IkarusLocationTracking trackingIn(Context context) {
		return new IkarusLocationTracking(context) {
			@Override
			protected void onLocationCannotBeObtained() {
				heard.add("none");
			}

			@Override
			protected void onPermissionNotAvailable(String permission) {
				heard.add("missing " + permission);
			}

			@Override
			protected void onLocationInformationAvailable(Location location) {
				// Coordinates print through Double.toString, so a GPS fix at 48.2, 16.3 becomes
				// "gps 48.2 16.3".
				heard.add(location.getProvider() + " " + location.getLatitude() + " " + location.getLongitude());
			}
		};
	}

	@Before
	public void setUp() {
		// Fine location is granted by default. Only the permission test uses a context without it.
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	private static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * run only starts the requests. The idle then delivers whatever was posted to the main looper.
	 */
	private void runAndIdle() {
		tracking.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void usesTheGpsFixWhenGpsIsEnabled() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(IkarusLocationTracking.isAvailable(context));
		runAndIdle();
		locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 1, 1));
		// The network fix arrived first but is not reported, because with GPS enabled the run
		// waits for a GPS fix.
		locationManager.simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.2, 16.3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("gps 48.2 16.3"), heard);

		// The first fix cancelled that run's time-out; a later run without a fix still moves on.
		heard.clear();
		runAndIdle();
		// Sixty seconds of idling lets this run's wait for GPS expire, after which a network fix
		// is accepted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.0, 15.4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("network 47.0 15.4"), heard);
	}

	@Test
	public void usesTheNetworkWhenGpsIsOffOrTimesOut() {
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(IkarusLocationTracking.isAvailable(context));
		runAndIdle();
		// With only the network provider enabled, its first fix is reported at once.
		locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 47.0, 15.4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("network 47.0 15.4"), heard);

		heard.clear();
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		runAndIdle();
		locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.6, 14.3));
		shadowOf(Looper.getMainLooper()).idle();
		// With GPS also enabled, the run ignores network fixes until its wait expires.
		assertTrue(heard.isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		// The same fix is reported only once, so the ignored fix was dropped rather than kept for
		// later.
		locationManager.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 46.6, 14.3));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("network 46.6 14.3"), heard);
	}

	@Test
	public void fallsBackToTheLastKnownLocation() {
		// With no provider enabled the tracking is reported as unavailable, and a run with no last
		// known location ends in onLocationCannotBeObtained.
		assertFalse(IkarusLocationTracking.isAvailable(context));
		runAndIdle();
		assertEquals(List.of("none"), heard);

		heard.clear();
		// When no provider is enabled, a last known network location is reported as the result.
		locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 47.8, 13.0));
		runAndIdle();
		assertEquals(List.of("network 47.8 13.0"), heard);
	}

	@Test
	public void skipsTheLocationProvidersWithoutThePermission() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		trackingIn(Hosting.appWithout(context, Manifest.permission.ACCESS_FINE_LOCATION)).run();
		shadowOf(Looper.getMainLooper()).idle();
		String missing = "missing " + Manifest.permission.ACCESS_FINE_LOCATION;
		// Two permission reports, both naming fine location, come before the "none" fallback.
		assertEquals(List.of(missing, missing, "none"), heard);
	}

	@Test
	public void buildsTheMapsAddress() {
		// The latitude 48.20817412345 comes out as 48.2081741 (seven decimals), and the country
		// code "at" selects the host. The two coordinates are joined by a comma and a plus sign.
		assertEquals("https://maps.google.at/?q=48.2081741,+16.373819",
				IkarusLocationTracking.getGoogleMapsAddress("at", fix(LocationManager.GPS_PROVIDER, 48.20817412345, 16.373819)));
	}
}
