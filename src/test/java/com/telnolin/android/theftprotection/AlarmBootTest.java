/*
 * Checks that an alarm still running when the device went down is started again on boot while the
 * keyguard restricts input, and with the same tone. MediaPlayer creation is recorded through
 * ShadowMediaPlayer, so the test can find the player the alarm started and compare data sources.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmBootTest {
	@Test
	public void resumesTheRunningAlarmAfterBootWhileLocked() {
		Application context = RuntimeEnvironment.getApplication();
		final List<MediaPlayer> players = new ArrayList<>();
		// Gives every data source media info with a 1000 ms duration, so the shadow players accept
		// it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
		AudioManager audioManager = context.getSystemService(AudioManager.class);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		// Persistent alarm mode is switched on, since resuming on boot is what this test checks.
		IkarusAlarm.enablePersistentAlarm(context, true);
		// Restricted input mode makes the device count as locked.
		shadowOf(context.getSystemService(KeyguardManager.class)).setInRestrictedInputMode(true);

		// The default alarm tone was sounding when the device went down.
		IkarusAlarm.startAlarm(context);
		Alarm.stop(context); // the device goes down with the alarm marked as running
		int before = players.size();
		// The tone of the last player created before the reboot; the resumed player must use the
		// same source.
		DataSource tone = shadowOf(players.get(before - 1)).getDataSource();

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling delivers the boot broadcast and runs whatever it posts.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(players.size() > before);
		MediaPlayer resumed = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(resumed).getState());
		assertEquals(tone, shadowOf(resumed).getDataSource());
	}
}
