/*
 * Exercises privacy ratings, permission listing and the privacy-control update against a fake
 * package manager and the stub update server. setUp registers four permissions in one group and
 * installs two apps. It then hooks a listener that records each update callback into heard as
 * text, and cancels at once when the client data is "cancelled". Ratings are checked against sums
 * of the initial weight table from Weights, so the expectations stay in step with that table.
 * Update tests write a JSON file for the server, start the updater, and spin with
 * Hosting.idleUntil until the recorded callbacks show the expected outcome.
 */
package com.telnolin.android.internal.privacycontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telnolin.android.Hosting;
import com.telnolin.android.privacycontrol.IkarusAppPermissionRetriever;
import com.telnolin.android.privacycontrol.IkarusPrivacyControlUpdater;
import com.telnolin.android.privacycontrol.IkarusPrivacyControlUpdaterListener;
import com.telnolin.android.privacycontrol.IkarusPrivacyRating;
import com.telnolin.android.privacycontrol.IkarusPrivacyRatingThresholds;
import com.telnolin.android.privacycontrol.IllegalPrivacyControlDownloadBufferSizeException;
import com.telnolin.android.privacycontrol.PrivacyControlUpdateEvent;
import com.telnolin.android.privacycontrol.PrivacyControlUpdateResult;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PrivacyControlTest {
	/**
	 * Tolerance for comparing doubles; weights divided by a sum of weights are not exact in binary
	 * floating point.
	 */
	private static final double DELTA = 1e-9;
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized because update callbacks may add entries from another thread while the test
	 * thread polls its size and contents.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Adds up every weight in the initial table; ratings are normalized by this total, so an app
	 * with only INTERNET granted rates 5.0 / defaultSum().
	 */
	private static double defaultSum() {
		double sum = 0;
		for (double weight : Weights.getInitialPermissionWeights().values()) {
			sum += weight;
		}
		return sum;
	}

	@Before
	public void setUp() {
		PermissionGroupInfo group = new PermissionGroupInfo();
		group.name = "android.permission-group.TEST";
		group.packageName = "android";
		shadowOf(context.getPackageManager()).addPermissionGroupInfo(group);
		// UNRATED is a platform permission with no entry in the weight table; its rating shows up
		// as null in retrievePermissionRatings.
		for (String name : new String[] {Manifest.permission.INTERNET, Manifest.permission.CAMERA,
				Manifest.permission.READ_SMS, "android.permission.UNRATED"}) {
			PermissionInfo permission = new PermissionInfo();
			permission.name = name;
			permission.packageName = "android";
			permission.group = group.name;
			shadowOf(context.getPackageManager()).addPermissionInfo(permission);
		}
		// The camera app requests four permissions, but READ_SMS has flag 0, so it is not granted
		// and adds nothing to the rating: the expected sum is INTERNET 5.0 plus CAMERA 1.2 only.
		install("com.example.camera", "Camera App",
				new String[] {Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.READ_SMS,
						"android.permission.UNRATED"},
				new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED, 0,
						PackageInfo.REQUESTED_PERMISSION_GRANTED});
		install("com.example.browser", "Browser", new String[] {Manifest.permission.INTERNET},
				new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED});
		// Registered in every setUp; each entry is "<phase> <client data>" or "<result> <client
		// data>", so tests can assert the exact order of callbacks.
		IkarusPrivacyControlUpdater.registerListener(new IkarusPrivacyControlUpdaterListener() {
			public void onPrivacyControlUpdateStarted(PrivacyControlUpdateEvent event) {
				heard.add("started " + event.getClientData());
				// Cancelling from inside the started callback lets a test cancel a running update
				// at a fixed point, before any progress is reported.
				if ("cancelled".equals(event.getClientData())) {
					IkarusPrivacyControlUpdater.cancel();
				}
			}

			public void onPrivacyControlUpdateProgress(PrivacyControlUpdateEvent event) {
				heard.add("progress " + event.getClientData());
			}

			public void onPrivacyControlUpdateCompleted(PrivacyControlUpdateResult result, PrivacyControlUpdateEvent event) {
				heard.add(result + " " + event.getClientData());
			}
		});
	}

	/**
	 * Installs a fake package; requestedPermissionsFlags pairs index by index with
	 * requestedPermissions, so both arrays must have the same length.
	 */
	private void install(String packageName, String label, String[] permissions, int[] flags) {
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageName = packageName;
		packageInfo.applicationInfo = new ApplicationInfo();
		packageInfo.applicationInfo.packageName = packageName;
		packageInfo.applicationInfo.nonLocalizedLabel = label;
		packageInfo.requestedPermissions = permissions;
		packageInfo.requestedPermissionsFlags = flags;
		shadowOf(context.getPackageManager()).installPackage(packageInfo);
	}

	/**
	 * Writes privacycontrol.json into the server's data folder; weights is inserted raw between
	 * braces, so it must be valid JSON members, or empty for no weights.
	 */
	private void serve(long timestamp, double low, double high, String weights) throws Exception {
		File data = Hosting.updateServerData();
		String json = "{\"timestamp\": " + timestamp + ", \"thres_low\": " + low + ", \"thres_high\": " + high
				+ ", \"weights\": {" + weights + "}}";
		Files.write(new File(data, "privacycontrol.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void ratesAnAppByTheWeightsOfItsGrantedPermissions() throws Exception {
		IkarusPrivacyRating camera = new IkarusPrivacyRating(context, "com.example.camera");
		IkarusPrivacyRating browser = new IkarusPrivacyRating(context, "com.example.browser");

		// Camera: (5.0 + 1.2) / defaultSum(); READ_SMS is requested but not granted and UNRATED
		// has no weight, so neither counts.
		assertEquals((5.0 + 1.2) / defaultSum(), camera.getNormalized(), DELTA);
		assertEquals(5.0 / defaultSum(), browser.getNormalized(), DELTA);
		assertEquals("Camera App", camera.getAppName());
		assertTrue(camera.compareTo(browser) > 0);
		assertTrue(browser.compareTo(camera) < 0);
		install("com.example.mail", "Mail", new String[] {Manifest.permission.INTERNET},
				new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED});
		IkarusPrivacyRating mail = new IkarusPrivacyRating(context, "com.example.mail");
		// Mail and browser have the same rating, so compareTo gives 0, yet equals tells them
		// apart, while two ratings of the same package are equal: equals is not derived from
		// compareTo alone.
		assertEquals(0, mail.compareTo(browser));
		assertNotEquals(browser, mail);
		assertEquals(browser, new IkarusPrivacyRating(context, "com.example.browser"));
		// An unknown package fails in the constructor with the package manager's
		// NameNotFoundException rather than yielding an empty rating.
		assertThrows(PackageManager.NameNotFoundException.class,
				() -> new IkarusPrivacyRating(context, "com.example.unknown"));
	}

	@Test
	public void thresholdsHaveTheirDefaults() {
		// The defaults in force before any server data has been applied.
		assertEquals(0.13, IkarusPrivacyRatingThresholds.getSafe(), DELTA);
		assertEquals(0.24, IkarusPrivacyRatingThresholds.getDangerous(), DELTA);
	}

	@Test
	public void listsAnAppsGrantedPlatformPermissionsAndTheirWeights() throws Exception {
		// Only granted permissions are listed, in name order rather than request order; READ_SMS
		// is missing because its flag is 0.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.INTERNET, "android.permission.UNRATED"),
				new ArrayList<>(IkarusAppPermissionRetriever.retrieveAppPermissions(context, "com.example.camera")));

		Map<String, Double> expected = new HashMap<>();
		expected.put("CAMERA", 1.2);
		expected.put("INTERNET", 5.0);
		// Keys drop the android.permission. prefix, and a permission without a weight maps to null
		// rather than being left out.
		expected.put("UNRATED", null);
		assertEquals(expected, IkarusAppPermissionRetriever.retrievePermissionRatings(context, "com.example.camera"));
	}

	@Test
	public void updatesWeightsAndThresholdsFromTheServer() throws Exception {
		// Server weight names are lowercase; they replace INTERNET 5.0 and CAMERA 1.2 with 10.0
		// and 0.5.
		serve(1000, 0.2, 0.5, "\"internet\": 10.0, \"camera\": 0.5");

		IkarusPrivacyControlUpdater.start(context, "prod1", "client");
		Hosting.idleUntil(() -> heard.contains("UPDATED client"));

		// A successful update reports exactly one progress event between start and completion.
		assertEquals(Arrays.asList("started client", "progress client", "UPDATED client"), heard);
		// The worker thread clears the progress right after it posted the result.
		Hosting.idleUntil(() -> IkarusPrivacyControlUpdater.getCurrentUpdateProgress() == null);
		assertEquals(0.2, IkarusPrivacyRatingThresholds.getSafe(), DELTA);
		assertEquals(0.5, IkarusPrivacyRatingThresholds.getDangerous(), DELTA);
		// The new total is the defaults with INTERNET and CAMERA swapped for their server values,
		// so the camera app now rates (10.0 + 0.5) / sum.
		double sum = defaultSum() - 5.0 - 1.2 + 10.0 + 0.5;
		assertEquals((10.0 + 0.5) / sum, new IkarusPrivacyRating(context, "com.example.camera").getNormalized(), DELTA);

		// The same timestamp again changes nothing, and the update says it was up to date.
		heard.clear();
		// Different thresholds and weights under the same timestamp 1000: only the timestamp
		// decides whether data is newer, so these values must be ignored.
		serve(1000, 0.3, 0.6, "\"internet\": 1.0");
		IkarusPrivacyControlUpdater.start(context, "prod1", "again");
		Hosting.idleUntil(() -> heard.size() == 2);
		// An up-to-date run reports no progress, only the start and the result.
		assertEquals(Arrays.asList("started again", "WAS_UP_TO_DATE again"), heard);
		assertEquals(0.2, IkarusPrivacyRatingThresholds.getSafe(), DELTA);

		// Cancelled while it runs (the listener hears of the start at once), newer data is not stored.
		heard.clear();
		serve(2000, 0.3, 0.6, "\"internet\": 1.0");
		// Runs each posted callback right away on the posting thread, so the started callback and
		// its cancel happen while the update is still running instead of waiting in the main
		// looper's queue.
		Handler atOnce = new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long uptimeMillis) {
				message.getCallback().run();
				return true;
			}
		};
		// The five-argument start also takes the download buffer size and the handler that
		// delivers the callbacks.
		IkarusPrivacyControlUpdater.start(context, "prod1", "cancelled", 1024, atOnce);
		Hosting.idleUntil(() -> heard.size() >= 2);
		assertEquals(Arrays.asList("started cancelled", "CANCELLED cancelled"), heard);
		// The safe threshold is still 0.2, so the timestamp-2000 data was not stored after the
		// cancel.
		assertEquals(0.2, IkarusPrivacyRatingThresholds.getSafe(), DELTA);
	}

	@Test
	public void refusesBadArgumentsAndCancelsWithoutServerData() throws Exception {
		// A product id with a space and a buffer size of 0 are both refused with their own
		// exceptions.
		assertThrows(MalformedIkarusProductIdentifierException.class,
				() -> IkarusPrivacyControlUpdater.start(context, "a b", null));
		assertThrows(IllegalPrivacyControlDownloadBufferSizeException.class,
				() -> IkarusPrivacyControlUpdater.start(context, "prod1", null, 0, new Handler(Looper.getMainLooper())));

		// With no privacycontrol.json written, the update ends as CANCELLED after its start
		// callback.
		Hosting.updateServerData();
		IkarusPrivacyControlUpdater.start(context, "prod1", "none");
		Hosting.idleUntil(() -> heard.contains("CANCELLED none"));
		assertEquals(Arrays.asList("started none", "CANCELLED none"), heard);
	}

	@Test
	public void checksWhetherTheServerHasNewerData() throws Exception {
		// Null means "no answer yet", so the poll can tell a false result from none.
		final AtomicReference<Boolean> result = new AtomicReference<>();
		IkarusPrivacyControlUpdater.AvailabilityCheckResultHandler handler =
				new IkarusPrivacyControlUpdater.AvailabilityCheckResultHandler() {
					protected void doHandleResult(boolean updateAvailable) {
						result.set(updateAvailable);
					}

					protected void doHandleError() {
					}
				};

		// The check compares timestamps: 5 counts as newer than what is stored, 0 does not.
		serve(5, 0.1, 0.2, "");
		IkarusPrivacyControlUpdater.startAvailabilityCheck(context, "prod1", handler);
		Hosting.idleUntil(() -> result.get() != null);
		assertTrue(result.get());

		serve(0, 0.1, 0.2, "");
		// Reset before the second check so the wait below sees only its answer.
		result.set(null);
		IkarusPrivacyControlUpdater.startAvailabilityCheck(context, "prod1", handler);
		Hosting.idleUntil(() -> result.get() != null);
		assertFalse(result.get());
	}
}
