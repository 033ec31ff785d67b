/*
 * Drives the device locker through one long scenario under Robolectric: a lock that fails without
 * a saved password, a lock undone by unlock(), a lock whose screen is destroyed, a lock undone by
 * the user-present broadcast, and a lock with an alarm. lockAndShowInformation checks each lock's
 * effects and opens the information screen the lock started. assertUnlocked checks each unlock.
 * The unlock listener is registered once and feeds the shared heard list, so the expected counts
 * of 1, 3 and 4 add up over the whole run.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import com.telnolin.android.example.ExampleInformationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
	/**
	 * Gets one entry per unlock listener call. It is never cleared, so its size is the running
	 * total of unlocks.
	 */
	private final List<String> heard = new ArrayList<>();

	/**
	 * Locks, then checks that the saved password "1234" was set and that the keyguard is locked.
	 * It then builds the information screen from the intent the locker started. It returns the
	 * controller rather than the activity, so a caller can either keep the screen or destroy it.
	 */
	private ActivityController<ExampleInformationActivity> lockAndShowInformation() throws Exception {
		IkarusDeviceLocker.lock();
		assertEquals("1234", shadowOf(devicePolicyManager).getLastSetPassword());
		assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
		Intent shown = shadowOf(context).getNextStartedActivity();
		assertEquals(ExampleInformationActivity.class.getName(), shown.getComponent().getClassName());
		return Robolectric.buildActivity(ExampleInformationActivity.class, shown).setup();
	}

	private void assertUnlocked(ExampleInformationActivity information, int unlocks) {
		// Unlock work posted to the main looper runs only when the looper is idled, so the
		// listener count and the finishing flag must be read after this.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(unlocks, heard.size());
		assertTrue(information.isFinishing());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void locksAndUnlocksTheDevice() throws Exception {
		shadowOf(devicePolicyManager).setActiveAdmin(new ComponentName(context, IkarusAdminReceiver.class));
		assertThrows(NoIkarusPasswordAvailableException.class, () -> IkarusDeviceLocker.lock());
		// Nothing is locked, so no alarm starts that an unlock would have to stop.
		final List<MediaPlayer> players = new ArrayList<>();
		// Every source reports a 1000 ms duration with no preparation delay, so a created player
		// can reach STARTED without further simulation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
		assertThrows(NoIkarusPasswordAvailableException.class, () -> IkarusDeviceLocker.lockWithAlarm("alarm.ogg"));
		// lockWithAlarm fails on the missing password before it creates any player.
		assertTrue(players.isEmpty());
		IkarusDeviceLockerPassword.savePassword(context, "1234");
		IkarusDeviceLocker.registerUnlockListener(new IkarusDeviceLocker.UnlockListener() {
			public void onDeviceUnlocked(Context context) {
				heard.add("unlocked");
			}
		});

		ExampleInformationActivity information = lockAndShowInformation().get();
		IkarusDeviceLocker.unlock();
		// After unlock, the shadow records the empty string as the last set password.
		assertEquals("", shadowOf(devicePolicyManager).getLastSetPassword());
		assertUnlocked(information, 1);

		// Destroyed while still locked, as on rotation, the screen stops its poll with it.
		shadowOf(context.getSystemService(PowerManager.class)).setIsScreenOn(true);
		lockAndShowInformation().destroy();
		// Runs everything due within the next second. No newly started activity afterwards shows
		// that nothing reopened the destroyed screen while the device was still locked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(context).getNextStartedActivity());
		// This unlock is the second listener call, which is why the next check expects 3 and not
		// 2.
		IkarusDeviceLocker.unlock();

		information = lockAndShowInformation().get();
		// The user-present broadcast unlocks on its own, with no unlock() call.
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertUnlocked(information, 3);
		// The owner typed the device password: it stays.
		assertEquals("1234", shadowOf(devicePolicyManager).getLastSetPassword());

		IkarusDeviceLocker.lockWithAlarm("alarm.ogg");
		// players.get(0) is the alarm's player, because the earlier failed lockWithAlarm created
		// none.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		information = lockAndShowInformationAfterAlarm();
		IkarusDeviceLocker.unlock();
		assertUnlocked(information, 4);
		// The check only requires "not STARTED", so stopping, pausing or releasing the player all
		// pass.
		assertFalse(shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
	}

	/**
	 * Makes the same screen checks as lockAndShowInformation but skips the password and keyguard
	 * checks, for a lock begun by lockWithAlarm.
	 */
	private ExampleInformationActivity lockAndShowInformationAfterAlarm() {
		Intent shown = shadowOf(context).getNextStartedActivity();
		assertEquals(ExampleInformationActivity.class.getName(), shown.getComponent().getClassName());
		return Robolectric.buildActivity(ExampleInformationActivity.class, shown).setup().get();
	}
}
