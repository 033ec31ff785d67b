/*
 * Checked exception with a fixed message that IkarusPrivacyControl.initialize was not called.
 */
package com.telnolin.android.privacycontrol;

public final class IkarusPrivacyControlNotInitializedException extends Exception {
	/**
	 * Package-private, so only this package can create it.
	 */
	IkarusPrivacyControlNotInitializedException() {
		super("IkarusPrivacyControl.initialize not called");
	}
}
