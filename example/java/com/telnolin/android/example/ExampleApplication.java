/*
 * Calls each SDK module's initialize from Application.onCreate, which the platform runs before any
 * of the app's activities, services or receivers; a module used without this call throws its
 * not-initialized exception. The device locker receives the two screens it opens, and the app
 * blocker receives the activity it starts over blocked apps.
 */
package com.telnolin.android.example;

import android.app.Application;

import com.telnolin.android.appblocking.IkarusAppBlocker;
import com.telnolin.android.privacycontrol.IkarusPrivacyControl;
import com.telnolin.android.smsblacklist.IkarusSmsBlacklist;
import com.telnolin.android.theftprotection.IkarusDeviceLocker;
import com.telnolin.android.theftprotection.IkarusSimChangeDetector;
import com.telnolin.android.theftprotection.remotecontrol.IkarusRemoteControl;

/**
 * Embeds the SDK: initializes each module that asks to be initialized in the Application.
 */
public class ExampleApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		IkarusPrivacyControl.initialize(this);
		IkarusSmsBlacklist.initialize(this);
		IkarusSimChangeDetector.initialize(this);
		IkarusRemoteControl.initialize(this);
		IkarusDeviceLocker.initialize(this, ExampleInformationActivity.class, ExamplePasswordActivity.class);
		IkarusAppBlocker.initialize(this, ExampleBlockScreen.class);
	}
}
