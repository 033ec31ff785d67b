package com.telnolin.android;

import static org.junit.Assert.assertThrows;

import android.app.Application;

import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklistNotInitializedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An app whose Application initializes nothing: the modules refuse their calls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotInitializedTest {
	@Test
	public void smsBlacklistRefusesCalls() {
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.enable(true));
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.getItems());
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.addPhoneNumber("1"));
		assertThrows(IkarusSmsBlacklistNotInitializedException.class, () -> IkarusSmsBlacklist.getHitCountTotal());
	}
}
