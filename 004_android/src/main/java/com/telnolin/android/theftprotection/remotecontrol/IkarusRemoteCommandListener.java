package com.telnolin.android.theftprotection.remotecontrol;

/**
 * A remote command listener allows third party apps to get notified about
 * remote commands and handle remote command execution. You can have multiple
 * listeners.
 */
public interface IkarusRemoteCommandListener {
	/**
	 * Notifies the listener that the {@link IkarusRemoteCommandLock} command was
	 * executed.
	 */
	void onRemoteCommandLock();

	/**
	 * Notifies the listener that the {@link IkarusRemoteCommandLocate} command was
	 * executed.
	 */
	void onRemoteCommandLocate();

	/**
	 * Notifies the listener that the {@link IkarusRemoteCommandAlarm} command
	 * was executed.
	 */
	void onRemoteCommandAlarm();

	/**
	 * Notifies the listener that the {@link IkarusRemoteCommandWipe} command was
	 * executed.
	 */
	void onRemoteCommandWipe();

	/**
	 * Notifies the listener that a required permission was not available.
	 */
	void onPermissionNotAvailable(String permission);
}
