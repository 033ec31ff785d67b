/*
 * Runs with the plain platform Application, so no module's initialize is ever called. Each test
 * checks that the covered entry points of the app blocker, the launch detector, remote control,
 * SIM change detection and the SMS blacklist throw their module's not-initialized exception. Some
 * arguments are null and others ordinary, so the expected exception shows that the initialization
 * check comes before any argument handling.
 */
package com.telnolin.android;

import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Intent;

import com.telnolin.android.appblocking.IkarusAppBlocker;
import com.telnolin.android.appblocking.IkarusAppBlockerNotInitializedException;
import com.telnolin.android.appblocking.IkarusAppLaunchDetector;
import com.telnolin.android.appblocking.IkarusAppLaunchDetectorNotInitializedException;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklistNotInitializedException;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;
import com.telnolin.android.theftprotection.IkarusSimChangeDetectorNotInitializedException;
import com.telnolin.android.theftprotection.IkarusSimReceiver;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteCommandLock;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControlNotInitializedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/**
 * An app whose Application initializes nothing: the modules refuse their calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotInitializedTest {
	@Test
	public void appBlockingRefusesCalls() {
		// A null listener still yields the not-initialized exception, not a NullPointerException.
		assertThrows(IkarusAppLaunchDetectorNotInitializedException.class,
				() -> IkarusAppLaunchDetector.registerListener(null));
		// The blocker refuses even a valid package set; the detector and the blocker each have
		// their own exception, so each is checked separately.
		assertThrows(IkarusAppBlockerNotInitializedException.class,
				() -> IkarusAppBlocker.setAppsToBeBlocked(Collections.singleton("com.example.game")));
	}

	@Test
	public void remoteControlRefusesCalls() {
		// Methods that take a context refuse as well, since a context alone does not stand in for
		// initialize.
		Application context = RuntimeEnvironment.getApplication();
		assertThrows(IkarusRemoteControlNotInitializedException.class,
				() -> IkarusRemoteControl.addCommand("LOCK", new IkarusRemoteCommandLock("Locked", "Not locked")));
		assertThrows(IkarusRemoteControlNotInitializedException.class, () -> IkarusRemoteControl.setMessageSeparator(context, "#"));
		assertThrows(IkarusRemoteControlNotInitializedException.class, () -> IkarusRemoteControl.enablePasswordCheck(false));
		assertThrows(IkarusRemoteControlNotInitializedException.class, () -> IkarusRemoteControl.setFilter(null));
		assertThrows(IkarusRemoteControlNotInitializedException.class,
				() -> IkarusRemoteControl.requireDeviceAdministratorForAllCommands(context, true));
	}

	@Test
	public void simChangeDetectionRefusesCalls() {
		assertThrows(IkarusSimChangeDetectorNotInitializedException.class, () -> IkarusSimChangeDetector.enable(true));
		// The SIM receiver is called directly, as the platform would call it on a SIM state
		// change, and it throws instead of ignoring the broadcast.
		assertThrows(IkarusSimChangeDetectorNotInitializedException.class, () -> new IkarusSimReceiver()
				.onReceive(RuntimeEnvironment.getApplication(), new Intent("android.intent.action.SIM_STATE_CHANGED")));
	}

	@Test
	public void smsBlacklistRefusesCalls() {
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.enable(true));
		// Read-only calls such as getItems and getHitCountTotal refuse too, not only the calls
		// that change the blacklist.
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.getItems());
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.addPhoneNumber("1"));
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.getHitCountTotal());
	}
}
