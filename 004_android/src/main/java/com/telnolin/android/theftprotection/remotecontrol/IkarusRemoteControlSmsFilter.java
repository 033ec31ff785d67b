package com.telnolin.android.theftprotection.remotecontrol;

import android.content.Context;

/**
 * This filter allows an app to throw away some incoming SMS before they are
 * processed by the remote control.
 * 
 */
public abstract class IkarusRemoteControlSmsFilter {

	/**
	 * Returns the answer of treatAsRemoteCommand unchanged. Being final, it leaves subclasses only
	 * that one method to customize.
	 */
	final boolean executeFilter(Context context, String sender, String text) {
		assert context != null : "context cannot be null";

		return treatAsRemoteCommand(context, sender, text);
	}

	protected IkarusRemoteControlSmsFilter() {
	}

	/**
	 * This method is executed for incoming SMS that might be remote control
	 * commands.
	 */
	protected abstract boolean treatAsRemoteCommand(Context context,
			String sender, String smsText);
}
