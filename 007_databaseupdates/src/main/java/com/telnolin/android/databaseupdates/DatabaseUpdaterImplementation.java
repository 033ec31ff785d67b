/*
 * Binds the generic update machinery to the database types. It creates a DatabaseUpdateTask for
 * each started update and turns the generic started, progress, completed and permission
 * notifications into calls on IkarusDatabaseUpdaterListener. It also supplies the initial progress
 * value and the result used when a permission is missing.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import java.io.File;

final class DatabaseUpdaterImplementation extends CommonDatabaseUpdateImplementation<IkarusDatabaseUpdaterListener,
                                                                    DatabaseUpdateEvent, DatabaseUpdateProgress,
                                                                    DatabaseUpdateResult> {
    /**
     * Passes this implementation to the task so the task can report back to it.
     * localRepresentation becomes the task's database file.
     */
    @Override
    protected DatabaseUpdateTask createUpdateTask(Context context, Handler handlerForListeners, String productId,
                                                  Object clientData, File localRepresentation) {
        return new DatabaseUpdateTask(this, context, handlerForListeners, productId, clientData, localRepresentation);
    }

    @Override
    protected void doOnUpdateCompleted(IkarusDatabaseUpdaterListener listener, DatabaseUpdateResult result,
                                       DatabaseUpdateEvent event) {
        listener.onDatabaseUpdateCompleted(result, event);
    }

    @Override
    protected void doOnUpdateProgress(IkarusDatabaseUpdaterListener listener, DatabaseUpdateEvent event) {
        listener.onDatabaseUpdateProgress(event);
    }

    @Override
    protected void doOnUpdateStarted(IkarusDatabaseUpdaterListener listener, DatabaseUpdateEvent event) {
        listener.onDatabaseUpdateStarted(event);
    }

    /**
     * Progress value returned for an update that has just started.
     */
    @Override
    protected DatabaseUpdateProgress getUpdateProgressJustStarted() {
        return DatabaseUpdateProgress.JUST_STARTED;
    }

    @Override
    protected DatabaseUpdateEvent createEvent(Object clientData) {
        return new DatabaseUpdateEvent(clientData);
    }

    /**
     * Result delivered with onDatabaseUpdateCompleted when a required permission is missing;
     * doOnPermissionNotAvailable reports the permission name separately.
     */
    @Override
    protected DatabaseUpdateResult getPermissionNotAvailableResult() {
        return DatabaseUpdateResult.PERMISSION_NOT_AVAILABLE;
    }

    @Override
    protected void doOnPermissionNotAvailable(IkarusDatabaseUpdaterListener listener, String permission) {
        listener.onPermissionNotAvailable(permission);
    }
}
