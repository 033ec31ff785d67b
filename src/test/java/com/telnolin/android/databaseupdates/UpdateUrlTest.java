/*
 * Checks the query string the database updater sends to the stub update server: the device id, the
 * Android id and the locally installed database version. It grants the phone-state permission,
 * plants both ids and writes one database file into the server's data folder. It then runs two
 * updates in a row and reads the first line of the server's access log after each. The first run
 * sends version 0 because nothing is installed yet. The second sends 4, the version of the file
 * the first run fetched.
 */
package com.telnolin.android.databaseupdates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telnolin.android.Hosting;
import com.telnolin.android.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The update URL is built once a process, so it has a test JVM of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateUrlTest {
	@Test
	public void sendsTheDeviceIdsAndTheLocalVersion() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// The permission is granted before the ids are set, so the updater may read the
		// TelephonyManager device id that the assertion expects in parameter A.
		shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		File data = Hosting.updateServerData();
		Files.write(new File(data, "androidvdbudb000000004.vdb").toPath(),
				"IKARUSVDB 4 2026-01-02 10:00\nfour\n".getBytes(StandardCharsets.UTF_8));
		File log = new File(data, UpdateServer.ACCESS_LOG);

		// Order matters: the first pass finds no local database and sends C=0; once it completes,
		// the downloaded file's version 4 is local, so the second pass sends C=4.
		for (String version : Arrays.asList("0", "4")) {
			assertTrue(IkarusDatabaseUpdater.start(context, "prod1", null));
			// Waiting until the progress is null lets the update finish before the log is read.
			Hosting.idleUntil(() -> IkarusDatabaseUpdater.getCurrentUpdateProgress() == null);
			assertEquals("GET /cgi-bin/prod1.pl?A=356938035643809&B=9774d56d682e549c&C=" + version,
					Files.readAllLines(log.toPath()).get(0));
			// Deleting the log makes get(0) on the next pass read that pass's request, not the
			// previous one.
			log.delete();
		}
	}
}
