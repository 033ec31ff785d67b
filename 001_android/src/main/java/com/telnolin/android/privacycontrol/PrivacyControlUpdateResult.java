package com.telnolin.android.privacycontrol;

/**
 * Describes the result of a privacy control data update started via {@link IkarusPrivacyControlUpdater#start}.
 */
public enum PrivacyControlUpdateResult {
	/**
	 * The privacy control data was updated successfully
	 */
	UPDATED,

	/**
	 * The privacy control data was already up-to-date.
	 */
	WAS_UP_TO_DATE,

	/**
	 * The update was cancelled.
	 */
	CANCELLED,

	/**
	 * The update failed due to errors during download.
	 */
	DOWNLOAD_ERROR,

	/**
	 * The update failed due to errors following the successful download
	 */
	INTERNAL_ERROR
}
