package com.telnolin.android.theftprotection.remotecontrol;

/**
 * This exception gets thrown by the {@link IkarusRemoteControl} class methods if it is invoked before the remote control
 * was initialized.
 * 
 */
public final class IkarusRemoteControlNotInitializedException extends RuntimeException {
	private static final long serialVersionUID = -3663135632147165851L;

	/**
	 * Only code in this package can construct it. It is unchecked, so callers are not forced to
	 * handle it.
	 */
	IkarusRemoteControlNotInitializedException() {
		super("IKARUS Remote Control not initialized");
	}
}
