/*
 * Binds the generic updater to database availability checks. It creates one
 * DatabaseAvailabilityCheckTask per request and forwards the started, progress, completed and
 * permission-missing callbacks to the matching listener methods. Its other overrides only supply
 * this check's event, start-progress and permission result values.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import java.io.File;

final class DatabaseAvailabilityCheckImplementation extends CommonDatabaseUpdateImplementation<IkarusDatabaseAvailabilityCheckListener, DatabaseAvailabilityCheckEvent, DatabaseAvailabilityCheckProgress, DatabaseAvailabilityCheckResult> {
	@Override
	protected DatabaseAvailabilityCheckTask createUpdateTask(Context context,
			Handler handlerForListeners, String productId, Object clientData,
			File localRepresentation) {
		// The local representation is the database File set by the parent's type parameters, and
		// the task keeps it as its database.
		return new DatabaseAvailabilityCheckTask(this, context, handlerForListeners,
			productId, clientData, localRepresentation);
	}

	@Override
	protected void doOnUpdateCompleted(IkarusDatabaseAvailabilityCheckListener listener,
			DatabaseAvailabilityCheckResult result, DatabaseAvailabilityCheckEvent event) {
		listener.onDatabaseAvailabilityCheckCompleted(result, event);
	}

	@Override
	protected void doOnUpdateProgress(IkarusDatabaseAvailabilityCheckListener listener,
			DatabaseAvailabilityCheckEvent event) {
		listener.onDatabaseAvailabilityCheckProgress(event);
	}

	@Override
	protected void doOnUpdateStarted(IkarusDatabaseAvailabilityCheckListener listener,
			DatabaseAvailabilityCheckEvent event) {
		listener.onDatabaseAvailabilityCheckStarted(event);
	}

	@Override
	protected DatabaseAvailabilityCheckProgress getUpdateProgressJustStarted() {
		// One shared 0-of-0 instance is used for every start.
		return DatabaseAvailabilityCheckProgress.JUST_STARTED;
	}

	@Override
	protected DatabaseAvailabilityCheckResult getPermissionNotAvailableResult() {
		return DatabaseAvailabilityCheckResult.PERMISSION_NOT_AVAILABLE;
	}

	@Override
	protected DatabaseAvailabilityCheckEvent createEvent(Object clientData) {
		return new DatabaseAvailabilityCheckEvent(clientData);
	}

	@Override
	protected void doOnPermissionNotAvailable(IkarusDatabaseAvailabilityCheckListener listener,
			String permission) {
		listener.onPermissionNotAvailable(permission);
	}
}
