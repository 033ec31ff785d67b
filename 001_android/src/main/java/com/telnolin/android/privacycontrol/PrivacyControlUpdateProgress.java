package com.telnolin.android.privacycontrol;

/**
 * An object of this class is given by {@link IkarusPrivacyControlUpdater#getCurrentUpdateProgress()}
 */
public final class PrivacyControlUpdateProgress {
	private final long bytesDownloadedSoFar;
	private final long bytesToBeDownloaded;

	/**
	 * Zero of zero bytes, which passes every constructor assertion.
	 */
	static final PrivacyControlUpdateProgress JUST_STARTED = new PrivacyControlUpdateProgress(0, 0);

	/**
	 * The assertions only run when assertions are enabled. Otherwise any values are stored as
	 * given, including negative ones or a downloaded count above the total.
	 */
	PrivacyControlUpdateProgress(long bytesDownloadedSoFar, long bytesToBeDownloaded) {
		// assert-sanity-check values
		assert (bytesDownloadedSoFar >= 0) : "number of bytes downloaded so far must be positive, is " + bytesDownloadedSoFar;
		assert (bytesToBeDownloaded >= 0) : "number of bytes to be downloaded must be positive, is " + bytesToBeDownloaded;
		assert (bytesDownloadedSoFar <= bytesToBeDownloaded) : "number of bytes downloaded so far must be less than or equal " +
				"to number of bytes to be downloaded, values are: " + bytesDownloadedSoFar + ", " + bytesToBeDownloaded;

		this.bytesDownloadedSoFar = bytesDownloadedSoFar;
		this.bytesToBeDownloaded = bytesToBeDownloaded;
	}

	/**
	 * Use {@link #getBytesDownloadedSoFar()} instead.
	 */
	@Deprecated
	public long getBytesDownloadSoFar() {
		// Deprecated alias that delegates to getBytesDownloadedSoFar.
		return this.getBytesDownloadedSoFar();
	}

	/**
	 * The current number of bytes already received.
	 * 
	 * @return The current number of bytes already received.
	 */
	public long getBytesDownloadedSoFar() {
		// assert-sanity-check values
		assert (bytesDownloadedSoFar >= 0) : "number of bytes downloaded so far must be positive, is " + bytesDownloadedSoFar;
		// The fields are final, so these repeat the constructor checks against the same values.
		assert (bytesDownloadedSoFar <= bytesToBeDownloaded) : "number of bytes downloaded so far must be less than or equal " +
				"to number of bytes to be downloaded, values are: " + bytesDownloadedSoFar + ", " + bytesToBeDownloaded;

		return bytesDownloadedSoFar;
	}

	/**
	 * The number of bytes which will be downloaded
	 * @return The number of bytes which will be downloaded
	 */
	public long getBytesToBeDownloaded() {
		// assert-sanity-check values
		assert (bytesToBeDownloaded >= 0) : "number of bytes to be downloaded must be positive, is " + bytesToBeDownloaded;
		assert (bytesToBeDownloaded >= bytesDownloadedSoFar) : "number of bytes to be downloaded must be greater than or equal " +
				"to number of bytes downloaded so far, values are: " + bytesToBeDownloaded + ", " + bytesDownloadedSoFar;

		return bytesToBeDownloaded;
	}
}
