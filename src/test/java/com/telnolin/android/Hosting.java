package com.telnolin.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telnolin.android.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What the tests need of the host: the stand-in update server and a main looper that runs what
 * the SDK's worker threads post to it.
 */
public final class Hosting {
	private static UpdateServer server;
	private static File dataFolder;

	private Hosting() {
	}

	/**
	 * Starts the stand-in update server once for this test JVM, which stops it when it ends.
	 *
	 * @return the server's data folder, emptied
	 */
	public static synchronized File updateServerData() throws Exception {
		if (server == null) {
			dataFolder = Files.createTempDirectory("update-server").toFile();
			server = new UpdateServer(dataFolder, new File("stubs/server/updateserver.p12"), "changeit");
			Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		}
		for (File file : dataFolder.listFiles()) {
			file.delete();
		}
		return dataFolder;
	}

	/**
	 * Runs the main looper until the condition holds, for ten seconds at most.
	 */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		idleUntil(condition, null);
	}

	/**
	 * Runs the main looper until the condition holds, for ten seconds at most, and names what was
	 * seen when it does not.
	 */
	public static void idleUntil(BooleanSupplier condition, Object seen) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time, seen: " + seen);
			}
			Thread.sleep(10);
		}
	}
}
