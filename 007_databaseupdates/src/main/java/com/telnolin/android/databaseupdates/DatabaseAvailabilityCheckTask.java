/*
 * Runs an availability check as an update task. proceedAccordingToMainFile receives the parsed
 * main file and compares its remote database version with the local one. It also records the
 * product identifier as the last one used. The other overrides map exception kinds to result
 * values and build the events and progress objects sent to listeners.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.updating.FileSystemException;
import com.telnolin.android.internal.utils.updating.NetworkException;
import com.telnolin.android.internal.utils.updating.UserCancelledException;

import java.io.File;

final class DatabaseAvailabilityCheckTask extends CommonDatabaseUpdateTask<IkarusDatabaseAvailabilityCheckListener, DatabaseAvailabilityCheckEvent, DatabaseAvailabilityCheckProgress, DatabaseAvailabilityCheckResult> {
	DatabaseAvailabilityCheckTask(DatabaseAvailabilityCheckImplementation
			containingImplementation, Context callerContext, Handler handlerForListeners,
			String productId, Object clientData, File database) {
		super(containingImplementation, callerContext, handlerForListeners, productId, clientData, database);
	}

	@Override
	protected DatabaseAvailabilityCheckResult getResultFileSystemException() {
		return DatabaseAvailabilityCheckResult.LOCAL_FILE_ERROR;
	}

	@Override
	protected DatabaseAvailabilityCheckResult getResultMainFileParserException() {
		return DatabaseAvailabilityCheckResult.INTERNAL_ERROR;
	}

	@Override
	protected DatabaseAvailabilityCheckResult getResultNetworkException() {
		return DatabaseAvailabilityCheckResult.DOWNLOAD_ERROR;
	}

	/**
	 * Running out of memory is reported as a download error, the same as a network failure.
	 */
	@Override
	protected DatabaseAvailabilityCheckResult getResultOutOfMemoryException() {
		return DatabaseAvailabilityCheckResult.DOWNLOAD_ERROR;
	}

	@Override
	protected DatabaseAvailabilityCheckResult getResultUnknownException() {
		return DatabaseAvailabilityCheckResult.INTERNAL_ERROR;
	}

	@Override
	protected DatabaseAvailabilityCheckResult getResultUserCancelledException() {
		return DatabaseAvailabilityCheckResult.CANCELLED;
	}

	@Override
	protected DatabaseAvailabilityCheckResult proceedAccordingToMainFile(MainFileParserForDatabase.
			Result mainFileParserResult) throws UserCancelledException, FileSystemException,
			NetworkException {
		// A missing file skips the native read and yields null, just like an unreadable one.
		Integer localDatabaseVersion = (getDatabase().exists()) ?
			getLocalDatabaseVersion(getDatabase()) : null;
		assert localDatabaseVersion == null || localDatabaseVersion >= 0 :
		"local database version must be null or positive, is " + localDatabaseVersion;

		// Recorded before the comparison, so it is stored whichever result is returned.
		LastUsedProductIdentifier.set(getContext(), getProductId());

		// A null local version means a new one is available. Otherwise remote 8 against local 7
		// gives NEW_VERSION_AVAILABLE, and 7 against 7 gives NO_NEW_VERSION_AVAILABLE. Unlike in
		// AvailabilityChecker, a local version of 0 is compared normally.
		if (localDatabaseVersion == null || mainFileParserResult.getRemoteDatabaseVersion() >
				localDatabaseVersion) {
			return DatabaseAvailabilityCheckResult.NEW_VERSION_AVAILABLE;
		}
		else {
			return DatabaseAvailabilityCheckResult.NO_NEW_VERSION_AVAILABLE;
		}
	}

	@Override
	protected DatabaseAvailabilityCheckEvent createEvent() {
		return new DatabaseAvailabilityCheckEvent(getClientData());
	}

	@Override
	protected DatabaseAvailabilityCheckProgress createProgress(int alreadyDownloaded, int downloadSize) {
		// The int arguments widen to long, and the constructor asserts 0 <= alreadyDownloaded <=
		// downloadSize.
		return new DatabaseAvailabilityCheckProgress(alreadyDownloaded, downloadSize);
	}
}
