/*
 * Checks which data each wipe scope removes. putFiles lays out files on a volume marked as
 * mounted, plus one file in internal storage. wipes() reads how often the shadowed
 * DevicePolicyManager was asked to wipe data. The count is cumulative within a test, so it rises
 * 0, 1, 2 across the three scopes.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class DeviceWiperTest {
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * The volume is the directory three levels above the app's external files directory, and
	 * putFiles marks it as mounted.
	 */
	private final File mount = context.getExternalFilesDir(null).getParentFile().getParentFile().getParentFile();
	private final File deviceData = new File(context.getFilesDir(), "private.txt");

	private File putFiles() throws IOException {
		ShadowEnvironment.setExternalStorageState(mount, Environment.MEDIA_MOUNTED);
		File folder = new File(mount, "Pictures/Holiday");
		// mkdirs returns false when the folder already exists, so a second call in the same test
		// still passes.
		assertTrue(folder.mkdirs() || folder.isDirectory());
		// createNewFile must return true, so beach.jpg must have been deleted since any earlier
		// call.
		assertTrue(new File(folder, "beach.jpg").createNewFile());
		assertTrue(new File(mount, "notes.txt").createNewFile());
		assertTrue(deviceData.createNewFile() || deviceData.isFile());
		return folder;
	}

	private long wipes() {
		// The shadow only counts wipe requests and erases nothing, which is why the internal file
		// survives every scope.
		return shadowOf(context.getSystemService(DevicePolicyManager.class)).getWipeCalledTimes();
	}

	@Test
	public void wipesTheChosenScope() throws Exception {
		putFiles();
		IkarusDeviceWiper.wipeDevice(context, IkarusDeviceWiper.Scope.ONLY_EXTERNAL_STORAGE);
		assertFalse(new File(mount, "notes.txt").exists());
		// The folders themselves are removed as well as their files.
		assertFalse(new File(mount, "Pictures").exists());
		assertTrue(deviceData.exists());
		assertEquals(0, wipes());

		File folder = putFiles();
		IkarusDeviceWiper.wipeDevice(context, IkarusDeviceWiper.Scope.ONLY_SYSTEM);
		assertTrue(new File(folder, "beach.jpg").exists());
		assertEquals(1, wipes());

		IkarusDeviceWiper.wipeDevice(context, IkarusDeviceWiper.Scope.EVERYTHING);
		assertFalse(new File(folder, "beach.jpg").exists());
		assertEquals(2, wipes());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void theDeprecatedWipeWipesEverything() throws Exception {
		File folder = putFiles();
		IkarusDeviceWiper.wipeDevice(context);
		assertFalse(new File(folder, "beach.jpg").exists());
		assertTrue(deviceData.exists());
		assertEquals(1, wipes());
	}
}
