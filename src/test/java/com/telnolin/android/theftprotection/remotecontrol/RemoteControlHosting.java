/*
 * Base class for the remote-control tests. The @Before method makes the app a device admin, saves
 * different passwords for device locking and for remote control, and registers a listener that
 * records each callback in heard. sms delivers a message from OWNER and idles the main looper.
 * reply waits for the next SMS sent back and checks that it went to OWNER.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Looper;
import android.telephony.SmsManager;

import com.telnolin.android.Hosting;
import com.telnolin.android.theftprotection.IkarusAdminReceiver;
import com.telnolin.android.theftprotection.IkarusDeviceLockerPassword;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What the remote-control tests share: an owner's phone that sends commands, the replies it gets,
 * and what the command listeners hear.
 */
public abstract class RemoteControlHosting {
	/**
	 * The sender of every command, and the only address reply accepts.
	 */
	static final String OWNER = "+436601234567";
	final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Synchronized so that callbacks on another thread can add entries while the test reads the
	 * list.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUpRemoteControl() {
		// The locker needs an active admin to set the device password.
		shadowOf(context.getSystemService(DevicePolicyManager.class))
				.setActiveAdmin(new ComponentName(context, IkarusAdminReceiver.class));
		// The two passwords differ: commands carry "1234" after the colon, while a remote lock
		// sets "0000" as the device password, so tests can tell which one was used.
		IkarusDeviceLockerPassword.savePassword(context, "0000");
		IkarusRemoteControlPassword.savePassword(context, "1234");
		IkarusRemoteControl.registerListener(new IkarusRemoteCommandListener() {
			public void onRemoteCommandLock() {
				heard.add("lock");
			}

			public void onRemoteCommandLocate() {
				heard.add("locate");
			}

			public void onRemoteCommandAlarm() {
				heard.add("alarm");
			}

			public void onRemoteCommandWipe() {
				heard.add("wipe");
			}

			public void onPermissionNotAvailable(String permission) {
				heard.add("missing " + permission);
			}
		});
	}

	/**
	 * @return whether the SMS went on to the other SMS apps
	 */
	boolean sms(String text) {
		boolean passed = Hosting.deliverSms(context, OWNER, text);
		// Idling here makes receiver work posted to the main looper run before this method
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return passed;
	}

	/**
	 * Waits for the reply to the owner and returns its text.
	 */
	String reply() throws InterruptedException {
		final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		// The reply may be sent later than the SMS is handled, so this waits instead of reading
		// once.
		Hosting.idleUntil(() -> smsManager.getLastSentTextMessageParams() != null);
		ShadowSmsManager.TextSmsParams reply = smsManager.getLastSentTextMessageParams();
		// Clearing makes the next call wait for a new message instead of returning this one again.
		smsManager.clearLastSentTextMessageParams();
		if (!OWNER.equals(reply.getDestinationAddress())) {
			throw new AssertionError("reply sent to " + reply.getDestinationAddress());
		}
		return reply.getText();
	}
}
