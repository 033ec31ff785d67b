/*
 * Outcomes a database update can report: success, no change, cancellation, or error.
 */
package com.telnolin.android.databaseupdates;

public enum DatabaseUpdateResult {
	DATABASE_UPDATED, DATABASE_WAS_UP_TO_DATE, CANCELLED,
	DOWNLOAD_ERROR, LOCAL_FILE_ERROR, INTERNAL_ERROR, PERMISSION_NOT_AVAILABLE
}
