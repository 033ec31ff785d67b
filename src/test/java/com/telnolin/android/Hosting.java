/*
 * Test helpers shared across suites: one update server for the whole JVM, a second installed app
 * that lacks a permission, a loop that drives Robolectric's main looper until a condition holds,
 * and incoming SMS built as GSM PDUs and sent as the ordered broadcast. Tests call
 * updateServerData in setup, start SDK work, and then wait with idleUntil, because results arrive
 * only once the main looper runs what worker threads posted.
 */
package com.telnolin.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.telnolin.android.stubs.UpdateServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * What the tests need of the host: the stand-in update server and a main looper that runs what
 * the SDK's worker threads post to it.
 */
public final class Hosting {
	/**
	 * Shared by every test in the JVM; it is created on the first call, under the class lock, and
	 * never replaced.
	 */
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
		// Removes the files earlier tests left behind, the access log included, so each test
		// serves only what it writes itself.
		for (File file : dataFolder.listFiles()) {
			file.delete();
		}
		return dataFolder;
	}

	/**
	 * Robolectric grants the app under test every permission it requests, so a missing one is
	 * shown through another installed app, "com.example.app", that requests it without the grant.
	 *
	 * @return that app's context
	 */
	public static Context appWithout(Context context, String permission) {
		PackageInfo app = new PackageInfo();
		app.packageName = "com.example.app";
		app.requestedPermissions = new String[] {permission};
		// Flag 0 lacks the granted bit, so the package manager reports the permission as requested
		// but not granted.
		app.requestedPermissionsFlags = new int[] {0};
		shadowOf(context.getPackageManager()).installPackage(app);
		// The wrapper reports the other package's name and returns itself as the application
		// context, so code that switches to the application context still checks that package.
		return new ContextWrapper(context) {
			@Override
			public String getPackageName() {
				return "com.example.app";
			}

			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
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
		// The deadline uses wall-clock time; fail throws an AssertionError, and that is what ends
		// the loop when the condition never holds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met in time, seen: " + seen);
			}
			// The short sleep gives worker threads time to post their work before the next idle.
			Thread.sleep(10);
		}
	}

	/**
	 * A GSM SMS-DELIVER PDU from the sender, with the text in the 7-bit default alphabet.
	 */
	public static byte[] smsPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages to send
		boolean international = sender.startsWith("+");
		String digits = international ? sender.substring(1) : sender;
		// The address length counts digits, not bytes, and leaves out a leading "+"; the "+"
		// instead selects the type byte that follows.
		pdu.write(digits.length());
		pdu.write(international ? 0x91 : 0x81);
		// Digits are packed two to a byte, with the second digit in the high nibble, and an odd
		// count is padded with 0xF: "+4312" gives 0x34 0x21, and "123" gives 0x21 0xF3.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // 7-bit default alphabet
		pdu.write(new byte[] {0x62, 0x21, 0x51, 0x21, 0x43, 0x65, 0x00}, 0, 7); // time stamp
		// The user data length counts characters, that is septets, not the bytes that follow.
		pdu.write(text.length());
		int value = 0;
		int bits = 0;
		// Appends each character's low seven bits at the current bit offset and flushes full
		// bytes, least significant first: "hi" (0x68, 0x69) packs to 0xE8 0x34.
		for (char c : text.toCharArray()) {
			value |= (c & 0x7F) << bits;
			bits += 7;
			for (; bits >= 8; bits -= 8) {
				pdu.write(value & 0xFF);
				value >>>= 8;
			}
		}
		// Bits left over that do not fill a byte still need a byte of their own.
		if (bits > 0) {
			pdu.write(value & 0xFF);
		}
		return pdu.toByteArray();
	}

	/**
	 * Delivers an SMS as the ordered SMS_RECEIVED broadcast, to the receivers the manifest declares.
	 *
	 * @return whether the broadcast reached its end, that is no receiver aborted it
	 */
	public static boolean deliverSms(Context context, String sender, String text) {
		// Held in an array so that the anonymous receiver can set it.
		final boolean[] passed = {false};
		BroadcastReceiver last = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passed[0] = true;
			}
		};
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// An ordered broadcast reaches higher priorities first; -1000 puts this receiver after the
		// manifest's receivers, so it runs only if none of them aborts the broadcast.
		filter.setPriority(-1000);
		context.registerReceiver(last, filter, Context.RECEIVER_EXPORTED);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] {smsPdu(sender, text)});
		intent.putExtra("format", "3gpp");
		context.sendOrderedBroadcast(intent, null);
		// The ordered broadcast is dispatched only when the main looper runs, so passed is read
		// after idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Unregistering keeps later deliveries from reaching this receiver.
		context.unregisterReceiver(last);
		return passed[0];
	}
}
