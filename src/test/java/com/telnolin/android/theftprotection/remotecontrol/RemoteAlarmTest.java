/*
 * Sends three alarm commands by SMS, one per sound source: the default sound, a raw resource
 * looked up by name, and an asset file. For each, it checks that the SMS is kept from other SMS
 * apps, that a new media player starts, that the first reply text comes back and that the device
 * is locked. After unlocking, it checks that the music volume is back at its earlier level.
 * stopAlarm ends the alarm before the next round.
 */
package com.telnolin.android.theftprotection.remotecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.telnolin.android.theftprotection.IkarusAlarm;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteAlarmTest extends RemoteControlHosting {
	@Test
	public void soundsTheAlarmByRemoteCommand() throws Exception {
		final List<MediaPlayer> players = new ArrayList<>();
		// Each source gets a 1000 ms duration and no preparation delay, so a new player can start
		// at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(player));
		AudioManager audioManager = context.getSystemService(AudioManager.class);
		// The alarm stream is set to its maximum and music to 4, so the loop can check that music
		// is back at 4 after each alarm.
		audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		IkarusRemoteControl.addCommand("SIREN", new IkarusRemoteCommandAlarm("Sounding SIREN", "Silent"));
		IkarusRemoteControl.addCommand("RAW", new IkarusRemoteCommandAlarm(
				context.getResources().getIdentifier("alarm", "raw", context.getPackageName()), "Sounding RAW", "Silent"));
		IkarusRemoteControl.addCommand("ASSET", new IkarusRemoteCommandAlarm("alarm.ogg", "Sounding ASSET", "Silent"));

		for (String command : List.of("SIREN", "RAW", "ASSET")) {
			int before = players.size();
			// Each round starts unlocked, so the keyguard check after the command shows that this
			// command locked the device.
			shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
			assertFalse(sms(command + ":1234"));
			assertTrue(players.size() > before);
			// The newest player is checked, because the player count only has to grow.
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(players.size() - 1)).getState());
			assertEquals("Sounding " + command, reply());
			assertTrue(context.getSystemService(KeyguardManager.class).isKeyguardLocked());
			IkarusDeviceLocker.unlock();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			// Ends this round's alarm so it does not carry into the next round.
			IkarusAlarm.stopAlarm(context);
		}
		// The listener is called once per command.
		assertEquals(List.of("alarm", "alarm", "alarm"), heard);
	}
}
