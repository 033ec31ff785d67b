/*
 * Checks locking when only the password hash is stored. lock sets that hash as the device password
 * and shows ExamplePasswordActivity, which starts KeepVisibleService. The service polls the
 * running tasks and brings the password screen back when another app is on top. The emergency
 * button gives the dialer five seconds before this resumes. putOnTop fakes the top task, and
 * nextStartedActivity drains one started intent at a time.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telnolin.android.example.ExamplePasswordActivity;
import com.telnolin.android.internal.theftprotection.DeviceLockerPasswordStorageKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

/**
 * Older versions saved only the password's hash: the device locker then shows its password screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLockerHashTest {
	private final Application context = RuntimeEnvironment.getApplication();

	/**
	 * Replaces the task list with a single task whose base and top activity are the given
	 * component.
	 */
	private void putOnTop(String packageName, String activityName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(packageName, activityName);
		task.topActivity = task.baseActivity;
		shadowOf(context.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	private String nextStartedActivity() {
		Intent intent = shadowOf(context).getNextStartedActivity();
		// Null when nothing has been started since the last read.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void keepsThePasswordScreenInFront() throws Exception {
		DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
		// The locker runs with the receiver active as device admin.
		shadowOf(devicePolicyManager).setActiveAdmin(new ComponentName(context, IkarusAdminReceiver.class));
		String hash = "81dc9bdb52d04dc20036dbd8313ed055"; // MD5 of "1234"
		DeviceLockerPasswordStorageKeys.STORAGE_KEY.set(context, hash);

		// Clears services started earlier, so the service read below is the one the password
		// screen started.
		shadowOf(context).clearStartedServices();
		IkarusDeviceLocker.lock();
		// The stored hash itself is passed on as the device password.
		assertEquals(hash, shadowOf(devicePolicyManager).getLastSetPassword());
		Intent shown = shadowOf(context).getNextStartedActivity();
		assertEquals(ExamplePasswordActivity.class.getName(), shown.getComponent().getClassName());
		ExamplePasswordActivity password = Robolectric.buildActivity(ExamplePasswordActivity.class, shown).setup().get();
		Intent service = shadowOf(password).getNextStartedService();
		assertEquals(IkarusDeviceLocker.OldPasswordActivity.KeepVisibleService.class.getName(),
				service.getComponent().getClassName());

		putOnTop(context.getPackageName(), ExamplePasswordActivity.class.getName());
		// The service is created directly from the intent the activity sent.
		Robolectric.buildService(IkarusDeviceLocker.OldPasswordActivity.KeepVisibleService.class, service).create();
		// With the password screen on top, 300 ms of polling starts nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNull(nextStartedActivity());

		putOnTop("com.example.game", "com.example.game.Main");
		// 100 ms after another app comes to the top, the password screen is started again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(ExamplePasswordActivity.class.getName(), nextStartedActivity());

		// The owner calls for help: the dialer stays in front for five seconds.
		password.findViewById(android.R.id.text1).performClick();
		// The emergency button starts the emergency dialer action.
		assertEquals("com.android.phone.EmergencyDialer.DIAL", shadowOf(password).getNextStartedActivity().getAction());
		shadowOf(context).clearNextStartedActivities();
		// At 4 s the other app is still the top task, but the grace period holds, so nothing is
		// started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(nextStartedActivity());
		// At 6 s the five seconds are over and the password screen returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(ExamplePasswordActivity.class.getName(), nextStartedActivity());
	}
}
