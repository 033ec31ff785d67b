package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockerTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final DevicePolicyManager devicePolicyManager = context.getSystemService(DevicePolicyManager.class);
	private final List<String> heard = new ArrayList<>();

	private ExampleInformationActivity lockAndShowInformation() throws Exception {
		IkarusDeviceLocker.lock();
		assertEquals("1234", shadowOf(devicePolicyManager).getLastSetPassword());
		assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
		Intent shown = shadowOf(context).getNextStartedActivity();
		assertEquals(ExampleInformationActivity.class.getName(), shown.getComponent().getClassName());
		return Robolectric.buildActivity(ExampleInformationActivity.class, shown).setup().get();
	}

	private void assertUnlocked(ExampleInformationActivity information, int unlocks) {
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(unlocks, heard.size());
		assertTrue(information.isFinishing());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void locksAndUnlocksTheDevice() throws Exception {
		shadowOf(devicePolicyManager).setActiveAdmin(new ComponentName(context, IkarusAdminReceiver.class));
		assertThrows(NoIkarusPasswordAvailableException.class, () -> IkarusDeviceLocker.lock());
		IkarusDeviceLockerPassword.savePassword(context, "1234");
		IkarusDeviceLocker.registerUnlockListener(new IkarusDeviceLocker.UnlockListener() {
			public void onDeviceUnlocked(Context context) {
				heard.add("unlocked");
			}
		});

		ExampleInformationActivity information = lockAndShowInformation();
		IkarusDeviceLocker.unlock();
		assertEquals("", shadowOf(devicePolicyManager).getLastSetPassword());
		assertUnlocked(information, 1);

		information = lockAndShowInformation();
		shadowOf(context.getSystemService(PowerManager.class)).setIsScreenOn(true);
		context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertUnlocked(information, 2);
		// The owner typed the device password: it stays.
		assertEquals("1234", shadowOf(devicePolicyManager).getLastSetPassword());

		final List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
		IkarusDeviceLocker.lockWithAlarm("alarm.ogg");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		information = lockAndShowInformationAfterAlarm();
		IkarusDeviceLocker.unlock();
		assertUnlocked(information, 3);
		assertFalse(shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED);
	}

	private ExampleInformationActivity lockAndShowInformationAfterAlarm() {
		Intent shown = shadowOf(context).getNextStartedActivity();
		assertEquals(ExampleInformationActivity.class.getName(), shown.getComponent().getClassName());
		return Robolectric.buildActivity(ExampleInformationActivity.class, shown).setup().get();
	}
}
