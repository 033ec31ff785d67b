/*
 * Checks each way of starting IkarusAlarm (asset name, raw resource id and default tone), its
 * stopping, and its five-minute time-out. A sounding alarm must have a started player, a held wake
 * lock and the music stream raised to maximum. A silent one must have released the wake lock and
 * restored the music volume of 3 set in setUp.
 */
package com.telnolin.android.theftprotection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final AudioManager audioManager = context.getSystemService(AudioManager.class);
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Ten-minute media, so no track ends on its own within the spans the test idles through.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
		// Music at 3 is the user's level that stopping must restore.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
	}

	/**
	 * Idles first so the posted start and volume raise have run, then checks only the newest
	 * player.
	 */
	private void assertSounding(boolean looping) {
		shadowOf(Looper.getMainLooper()).idle();
		MediaPlayer player = players.get(players.size() - 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(looping, player.isLooping());
		assertEquals(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
				audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
	}

	private void assertSilent() {
		// One second of idling lets the stop's posted work, including the volume restore, finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(shadowOf(players.get(players.size() - 1)).getState() == ShadowMediaPlayer.State.STARTED);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void soundsAndStopsEachAlarm() {
		IkarusAlarm.startAlarm(context, "alarm.ogg");
		assertSounding(true);
		IkarusAlarm.stopAlarm(context);
		assertSilent();

		IkarusAlarm.startAlarm(context, context.getResources().getIdentifier("alarm", "raw", context.getPackageName()));
		assertSounding(true);
		IkarusAlarm.stopAlarm(context);
		assertSilent();

		// The default alarm tone plays through a Ringtone, which does not loop by itself.
		IkarusAlarm.startAlarm(context);
		assertSounding(false);
		IkarusAlarm.stopAlarm(context);
		assertSilent();

		// A stopped alarm's time-out does not cut a new alarm short: each sounds its five minutes.
		IkarusAlarm.startAlarm(context, "alarm.ogg");
		assertSounding(true);
		IkarusAlarm.stopAlarm(context);
		// Trace: the first alarm stops at 0 min and the second starts at 4 min; at 6 min it must
		// still sound although the first one's time-out would have fallen at 5 min, and at 9 min
		// its own five minutes are up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		IkarusAlarm.startAlarm(context, "alarm.ogg");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertSounding(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertSilent();

		// Stopped before its first raise ran: no level was saved, so the user's level stays.
		IkarusAlarm.startAlarm(context, "alarm.ogg");
		// No idling between start and stop, so the raise posted by the start never runs.
		IkarusAlarm.stopAlarm(context);
		assertSilent();
	}
}
