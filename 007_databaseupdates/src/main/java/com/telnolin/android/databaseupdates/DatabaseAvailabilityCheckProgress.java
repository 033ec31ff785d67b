package com.telnolin.android.databaseupdates;

/**
 * Immutable progress snapshot. Invariant: 0 <= bytesDownloadedSoFar <= bytesToBeDownloaded,
 * checked only when assertions are enabled.
 */
public final class DatabaseAvailabilityCheckProgress {
	/**
	 * 0 of 0 bytes meets the invariant, so it can mark a check that has not downloaded anything
	 * yet.
	 */
	static final DatabaseAvailabilityCheckProgress JUST_STARTED = new DatabaseAvailabilityCheckProgress(0, 0);

	private final long bytesDownloadedSoFar;
	private final long bytesToBeDownloaded;

	DatabaseAvailabilityCheckProgress(long bytesDownloadedSoFar, long bytesToBeDownloaded) {
		assert bytesDownloadedSoFar >= 0 : "number of bytes downloaded so far must be " +
			"positive, is " + bytesDownloadedSoFar;
		assert bytesToBeDownloaded >= 0 : "number of bytes to be downloaded must be positive, is " +
			bytesToBeDownloaded;
		assert bytesDownloadedSoFar <= bytesToBeDownloaded : "number of bytes downloaded so far " +
			"must be less than or equal to number of bytes to be downloaded, values are: " +
			bytesDownloadedSoFar + ", " + bytesToBeDownloaded;

		this.bytesDownloadedSoFar = bytesDownloadedSoFar;
		this.bytesToBeDownloaded = bytesToBeDownloaded;
	}

	/**
	 * Returns how many bytes have been downloaded already.
	 * This is equal to {@link #getBytesDownloadedSoFar()}. If you can help it, use that one.
	 *
	 * @return number of bytes downloaded so far
	 *
	 * @see #getBytesDownloadedSoFar()
	 * @see #getBytesToBeDownloaded()
	 */
	@Deprecated
	public long getBytesDownloadSoFar() {
		return getBytesDownloadedSoFar();
	}

	/**
	 * Returns how many bytes have been downloaded already.
	 *
	 * @return number of bytes downloaded so far
	 *
	 * @see #getBytesToBeDownloaded()
	 */
	public long getBytesDownloadedSoFar() {
		// Both fields are final, so these checks repeat the constructor's. They can only fail if
		// the object was built with assertions disabled.
		assert bytesDownloadedSoFar >= 0 : "number of bytes downloaded so far must be " +
			"positive, is " + bytesDownloadedSoFar;
		assert bytesDownloadedSoFar <= bytesToBeDownloaded : "number of bytes downloaded so far " +
			"must be less than or equal to number of bytes to be downloaded, values are: " +
			bytesDownloadedSoFar + ", " + bytesToBeDownloaded;
		return bytesDownloadedSoFar;
	}

	/**
	 * Returns the total number of bytes to be downloaded.
	 *
	 * @return total number of bytes to be downloaded
	 *
	 * @see #getBytesDownloadedSoFar()
	 */
	public long getBytesToBeDownloaded() {
		assert bytesToBeDownloaded >= 0 : "number of bytes to be downloaded must be positive, " +
			"is " + bytesToBeDownloaded;
		assert bytesToBeDownloaded >= bytesDownloadedSoFar : "number of bytes to be downloaded " +
			"must be greater than or equal to number of bytes downloaded so far, values are: " +
			bytesToBeDownloaded + ", " + bytesDownloadedSoFar;
		return bytesToBeDownloaded;
	}
}
