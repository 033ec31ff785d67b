package com.telnolin.android.databaseupdates;

/**
 * A callback for the updating of the IKARUS database.
 */
public interface IkarusDatabaseUpdaterListener {
    /**
     * Called when the update started.
     *
     * @param event the event. Contains the client data passed to the corresponding {@code start} call
     */
    void onDatabaseUpdateStarted(DatabaseUpdateEvent event);

    /**
     * Called while the update takes place, notifying the listener about its progress.
     *
     * @param event the event. Contains the client data passed to the corresponding {@code start} call
     */
    void onDatabaseUpdateProgress(DatabaseUpdateEvent event);

    /**
     * Called when the update completed, telling the listener about the result of the update.
     *
     * @param result the result of the update
     * @param event the event. Contains the client data passed to the corresponding {@code start} call
     */
    void onDatabaseUpdateCompleted(DatabaseUpdateResult result, DatabaseUpdateEvent event);

    /**
     * Called when a permission required for the update is not available.
     *
     * @param permission the name/identifier of the missing permission
     */
    void onPermissionNotAvailable(String permission);
}
