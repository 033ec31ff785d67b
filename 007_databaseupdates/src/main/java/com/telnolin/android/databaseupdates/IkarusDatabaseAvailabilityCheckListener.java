package com.telnolin.android.databaseupdates;

/**
 * Callbacks for checking whether a newer detection database is available from the IKARUS server.
 */
public interface IkarusDatabaseAvailabilityCheckListener {
    /**
     * Called when the check started.
     *
     * @param event the event. Contains the client data passed to the corresponding
     *              {@code startNewVersionAvailabilityCheck} call
     */
    void onDatabaseAvailabilityCheckStarted(DatabaseAvailabilityCheckEvent event);

    /**
     * Called while the check takes place, notifying the listener about its progress.
     *
     * @param event the event. Contains the client data passed to the corresponding
     *              {@code startNewVersionAvailabilityCheck} call
     */
    void onDatabaseAvailabilityCheckProgress(DatabaseAvailabilityCheckEvent event);

    /**
     * Called when the check completed, telling the listener about the result of the check.
     *
     * @param result the result of the check
     * @param event the event. Contains the client data passed to the corresponding
     *              {@code startNewVersionAvailabilityCheck} call
     */
    void onDatabaseAvailabilityCheckCompleted(DatabaseAvailabilityCheckResult result,
                                              DatabaseAvailabilityCheckEvent event);

    /**
     * Called when a permission required for the check is not available.
     *
     * @param permission the name/identifier of the missing permission
     */
    void onPermissionNotAvailable(String permission);
}
