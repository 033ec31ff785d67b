package com.telnolin.android.privacycontrol;

/**
 * Thrown if a privacy control download or availability check is requested using an invalid buffer size.
 */
public final class IllegalPrivacyControlDownloadBufferSizeException extends RuntimeException {
	private static final long serialVersionUID = 3899350604488637877L;

	/**
	 * Thrown by the updater's start methods for sizes of 0 or less, on the caller's thread before
	 * any worker starts.
	 */
	IllegalPrivacyControlDownloadBufferSizeException(int httpBufferSize) {
		super("HTTP download buffer size must be greater than 0, is " + httpBufferSize);
	}
}
