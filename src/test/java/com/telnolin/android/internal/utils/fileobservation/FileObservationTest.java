/*
 * Checks that FileObservation reports files created in the public downloads folder and, after a
 * media-mounted broadcast, in the newly mounted storage as well. One observer collects the full
 * paths of CREATE events into a concurrent set, because events may arrive off the test thread
 * while the test polls.
 */
package com.telnolin.android.internal.utils.fileobservation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;

import com.telnolin.android.Hosting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class FileObservationTest {
	@Test
	public void reportsFilesCreatedInTheObservedFolders() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		downloads.mkdirs();
		// The directory three levels above the app's external files dir serves as the mount point
		// reported below.
		File mount = context.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
		final Set<String> created = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

		FileObservation.addObserver(context, new FileObserverImplementation() {
			@Override
			protected void doExecute(int event, String fullPath) {
				// Events are a bit mask, so CREATE is tested with & rather than equality.
				if ((event & FileObserver.CREATE) != 0) {
					created.add(fullPath);
				}
			}
		});
		// Before any mount, only downloads is watched.
		assertEquals(List.of(downloads.getAbsolutePath()), FileObservation.getObservedDirectories());
		File download = new File(downloads, "app.apk");
		download.createNewFile();
		// Creation is noticed asynchronously, so the test waits for the path instead of asserting
		// at once.
		Hosting.idleUntil(() -> created.contains(download.getAbsolutePath()), created);

		// A card is mounted: the watches are built again, now with the mount.
		ShadowEnvironment.setExternalStorageState(mount, Environment.MEDIA_MOUNTED);
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(mount)));
		// Idling the main looper delivers the broadcast; the watches are then rebuilt with the
		// mount listed after downloads.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(downloads.getAbsolutePath(), mount.getAbsolutePath()), FileObservation.getObservedDirectories());
		File onMount = new File(mount, "photo.jpg");
		onMount.createNewFile();
		Hosting.idleUntil(() -> created.contains(onMount.getAbsolutePath()), created);
	}
}
