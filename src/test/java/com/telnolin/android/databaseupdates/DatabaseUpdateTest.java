/*
 * Drives database updates and version checks against the update server, whose folder holds the
 * files it serves and an access log of requests. Full files are named androidvdbudb or androidvdb
 * plus a nine-digit version, and diffs androidvdbudb<new>-<old>.diff. Each test writes the files
 * it needs, starts an update or a check, and waits until the expected result shows up in the
 * listener record.
 */
package com.telnolin.android.databaseupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.telnolin.android.Hosting;
import com.telnolin.android.internal.utils.updating.UpdateTask;
import com.telnolin.android.stubs.UpdateServer;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest {
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Listener calls are recorded as "<event> <client data>"; the list is synchronized because the
	 * callbacks and the test's reads need not run on the same thread.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private File data;
	private File database;

	@Before
	public void setUp() throws Exception {
		// Empties the server folder, so nothing served by an earlier test can be seen here.
		data = Hosting.updateServerData();
		database = IkarusDatabaseUpdater.getDefaultDatabasePath(context);
		IkarusDatabaseUpdater.registerListener(new IkarusDatabaseUpdaterListener() {
			public void onDatabaseUpdateStarted(DatabaseUpdateEvent event) {
				heard.add("started " + event.getClientData());
			}

			public void onDatabaseUpdateProgress(DatabaseUpdateEvent event) {
				// Progress can fire many times, so it is recorded once per client data, which
				// keeps the expected sequence independent of how many chunks arrive.
				if (!heard.contains("progress " + event.getClientData())) {
					heard.add("progress " + event.getClientData());
				}
			}

			public void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event) {
				heard.add(result + " " + event.getClientData());
			}

			public void onPermissionNotAvailable(String permission) {
				heard.add("missing " + permission);
			}
		});
		// Only the result of an availability check is recorded, in the same "<result> <client
		// data>" form.
		IkarusDatabaseUpdater.registerAvailabilityCheckListener(new IkarusDatabaseAvailabilityCheckListener() {
			public void onDatabaseAvailabilityCheckStarted(DatabaseAvailabilityCheckEvent event) {
			}

			public void onDatabaseAvailabilityCheckProgress(DatabaseAvailabilityCheckEvent event) {
			}

			public void onDatabaseAvailabilityCheckCompleted(DatabaseAvailabilityCheckResult result,
					DatabaseAvailabilityCheckEvent event) {
				heard.add(result + " " + event.getClientData());
			}

			public void onPermissionNotAvailable(String permission) {
			}
		});
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private void serve(String name, String text) throws IOException {
		write(new File(data, name), text);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private List<String> requests() throws IOException {
		File log = new File(data, UpdateServer.ACCESS_LOG);
		// Deleting the log after reading makes the next call return only later requests; if no log
		// exists yet, there are no requests.
		List<String> requests = log.exists() ? Files.readAllLines(log.toPath()) : new ArrayList<String>();
		Files.deleteIfExists(log.toPath());
		return requests;
	}

	private void update(String clientData, String result) throws Exception {
		heard.clear();
		// start must accept the update; idleUntil then waits for a completion with the expected
		// result and client data, and names everything heard if it times out.
		assertTrue(IkarusDatabaseUpdater.start(context, "prod1", clientData));
		Hosting.idleUntil(() -> heard.contains(result + " " + clientData), heard);
	}

	@Test
	public void updatesAnEmptyDeviceWithTheNewestFullFile() throws Exception {
		// Versions 3 and 4 exist in the default variant and 9 only in the plain one; an empty
		// device gets 4, the newest file of its own variant, not the higher plain file.
		serve("androidvdbudb000000003.vdb", "IKARUSVDB 3 2026-01-01 10:00\nthree\n");
		serve("androidvdbudb000000004.vdb", "IKARUSVDB 4 2026-01-02 10:00\nfour\n");
		serve("androidvdb000000009.vdb", "IKARUSVDB 9 2026-01-03 10:00\nplain\n");

		// Robolectric sets no Android ID: the update URL then sends an empty B.
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		update("client", "DATABASE_UPDATED");
		// The first request carries parameter B, here with an empty value.
		assertTrue(requests().get(0).contains("&B=&"));

		assertEquals(Arrays.asList("started client", "progress client", "DATABASE_UPDATED client"), heard);
		assertEquals("IKARUSVDB 4 2026-01-02 10:00\nfour\n", read(database));
		assertEquals("prod1", IkarusDatabaseUpdater.getLastUsedProductIdentifier(context));
		assertNull(IkarusDatabaseUpdater.getCurrentUpdateProgress());
	}

	@Test
	public void patchesByDiffOrFallsBackToTheFullFile() throws Exception {
		// Local version 5 plus a diff from 5 to 7: the diff's body is appended to the old body,
		// and the diff's header supplies the new version and timestamp, giving version 7 with
		// "old" then "new".
		write(database, "IKARUSVDB 5 2026-01-01 10:00\nold\n");
		serve("androidvdbudb000000007.vdb", "IKARUSVDB 7 2026-02-02 10:00\nfull seven\n");
		serve("androidvdbudb000000007-000000005.diff", "IKARUSDIFF 5 7 2026-02-03 04:05\nnew\n");
		update("diff", "DATABASE_UPDATED");
		assertEquals("IKARUSVDB 7 2026-02-03 04:05\nold\nnew\n", read(database));
		assertEquals(7, IkarusDatabaseUpdater.getDatabaseMetaData(database).getVersion());
		// No request fetched a full file, so the diff alone was used.
		for (String request : requests()) {
			assertFalse(request, request.endsWith(".vdb"));
		}

		// No diff from 7 to 8: the full file replaces the database.
		serve("androidvdbudb000000008.vdb", "IKARUSVDB 8 2026-02-04 10:00\nfull eight\n");
		update("fallback", "DATABASE_UPDATED");
		assertEquals("IKARUSVDB 8 2026-02-04 10:00\nfull eight\n", read(database));

		// A diff that does not lead from the local version is not applied either.
		serve("androidvdbudb000000009.vdb", "IKARUSVDB 9 2026-02-05 10:00\nfull nine\n");
		// The name claims 8 to 9, but the header starts from 7, which does not match local version
		// 8; so the full file for 9 is installed instead.
		serve("androidvdbudb000000009-000000008.diff", "IKARUSDIFF 7 9 2026-02-05 10:00\nwrong\n");
		update("invalid", "DATABASE_UPDATED");
		assertEquals("IKARUSVDB 9 2026-02-05 10:00\nfull nine\n", read(database));

		// Clears the log so that only the next update's requests are counted.
		requests();
		update("same", "DATABASE_WAS_UP_TO_DATE");
		List<String> requests = requests();
		// When the database is up to date, only the main query to prod1.pl is made and no file is
		// downloaded.
		assertEquals(1, requests.size());
		assertTrue(requests.get(0), requests.get(0).startsWith("GET /cgi-bin/prod1.pl?"));

		// A local file without a valid header is replaced by the newest full file.
		write(database, "no database\n");
		update("corrupt", "DATABASE_UPDATED");
		assertEquals("IKARUSVDB 9 2026-02-05 10:00\nfull nine\n", read(database));
	}

	@Test
	public void usesThePlainVariantWhenUdbIsDisabled() throws Exception {
		serve("androidvdb000000006.vdb", "IKARUSVDB 6 2026-01-03 10:00\nplain\n");
		serve("androidvdbudb000000009.vdb", "IKARUSVDB 9 2026-01-03 10:00\nudb\n");
		assertTrue(IkarusDatabaseUpdater.isUDBDownloadEnabled(context));

		IkarusDatabaseUpdater.enableUDBDownload(context, false);
		assertFalse(IkarusDatabaseUpdater.isUDBDownloadEnabled(context));
		// With the default variant off, plain version 6 is installed even though the default
		// variant offers 9.
		update("plain", "DATABASE_UPDATED");
		assertEquals("IKARUSVDB 6 2026-01-03 10:00\nplain\n", read(database));
	}

	@Test
	public void checksForANewVersion() throws Exception {
		write(database, "IKARUSVDB 5 2026-01-01 10:00\nold\n");
		serve("androidvdbudb000000005.vdb", "IKARUSVDB 5 2026-01-01 10:00\nold\n");
		final AtomicReference<Boolean> newer = new AtomicReference<>();
		IkarusDatabaseUpdater.AvailabilityCheckResultHandler handler = new IkarusDatabaseUpdater.AvailabilityCheckResultHandler() {
			protected void doHandleResult(boolean newerDatabaseAvailable) {
				newer.set(newerDatabaseAvailable);
			}

			protected void doHandleError() {
			}
		};

		// The listener form reports through the registered listener, while the handler form passes
		// a boolean to doHandleResult; both report no newer version while the served and local
		// versions are equal.
		assertTrue(IkarusDatabaseUpdater.startNewVersionAvailabilityCheck(context, "prod1", "same"));
		Hosting.idleUntil(() -> heard.contains("NO_NEW_VERSION_AVAILABLE same"));
		IkarusDatabaseUpdater.startAvailabilityCheck(context, "prod1", handler);
		Hosting.idleUntil(() -> newer.get() != null);
		assertFalse(newer.get());

		serve("androidvdbudb000000006.vdb", "IKARUSVDB 6 2026-01-02 10:00\nnew\n");
		assertTrue(IkarusDatabaseUpdater.startNewVersionAvailabilityCheck(context, "prod1", "ahead"));
		Hosting.idleUntil(() -> heard.contains("NEW_VERSION_AVAILABLE ahead"));
		// Reset so that the wait sees the second answer, not the first.
		newer.set(null);
		IkarusDatabaseUpdater.startAvailabilityCheck(context, "prod1", handler);
		Hosting.idleUntil(() -> newer.get() != null);
		assertTrue(newer.get());
	}

	@Test
	public void cachesTheMainFile() throws Exception {
		serve("androidvdbudb000000004.vdb", "IKARUSVDB 4 2026-01-02 10:00\nfour\n");
		// Caching is static state, so it is switched off again at the end.
		UpdateTask.enableMainFileCaching(true);

		update("update", "DATABASE_UPDATED");
		assertTrue(IkarusDatabaseUpdater.startNewVersionAvailabilityCheck(context, "prod1", "check"));
		Hosting.idleUntil(() -> heard.contains("NO_NEW_VERSION_AVAILABLE check"));

		int mainFileRequests = 0;
		for (String request : requests()) {
			mainFileRequests += request.startsWith("GET /cgi-bin/prod1.pl?") ? 1 : 0;
		}
		// The update and the check together made a single main-file request, so the check reused
		// the cached answer.
		assertEquals(1, mainFileRequests);
		UpdateTask.enableMainFileCaching(false);
	}

	@Test
	public void reportsErrors() throws Exception {
		// A product identifier containing a space is rejected with an exception before any update
		// starts.
		assertThrows(MalformedIkarusProductIdentifierException.class,
				() -> IkarusDatabaseUpdater.start(context, "a b", null));

		serve("androidvdbudb000000004.vdb", "IKARUSVDB 4 2026-01-02 10:00\nfour\n");
		assertTrue(IkarusDatabaseUpdater.start(context, "prod1", "cancelled"));
		// A second start is refused while the first is still running.
		assertFalse(IkarusDatabaseUpdater.start(context, "prod1", "second"));
		IkarusDatabaseUpdater.cancel();
		// Cancelling ends the first update with CANCELLED and leaves no database file behind.
		Hosting.idleUntil(() -> heard.contains("CANCELLED cancelled"));
		assertFalse(database.exists());

		// With nothing served, the update ends with INTERNAL_ERROR rather than reporting the
		// database as up to date.
		new File(data, "androidvdbudb000000004.vdb").delete();
		update("empty", "INTERNAL_ERROR");
	}
}
