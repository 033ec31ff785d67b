package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;

import java.io.File;

/**
 * Updates the IKARUS database.
 * In addition to updating checks whether a new database is available.
 */
@ClassEncryption
@StringEncryption
public final class IkarusDatabaseUpdater {
    /**
     * Created eagerly when the class loads. Its constructor loads the native library before any
     * static method here can reach native code.
     */
    private static final IkarusDatabaseUpdater INSTANCE = new IkarusDatabaseUpdater();

    private final DatabaseUpdaterImplementation implementation = new DatabaseUpdaterImplementation();
    private final DatabaseAvailabilityCheckImplementation implementationAvailabilityCheck =
            new DatabaseAvailabilityCheckImplementation();

    private static native IkarusDatabaseMetaData getDatabaseMetaDataImpl(String database);

    private IkarusDatabaseUpdater() {
        // Loads the library behind getDatabaseMetaDataImpl. Runs once, when INSTANCE is created.
        System.loadLibrary("ikarus_android_databaseupdates");
    }

    @Deprecated
    public static abstract class AvailabilityCheckResultHandler {
        void handleResult(boolean newerDatabaseAvailable) {
            doHandleResult(newerDatabaseAvailable);
        }

        void handleError() {
            doHandleError();
        }

        protected abstract void doHandleResult(boolean newerDatabaseAvailable);

        protected abstract void doHandleError();
    }

    /**
     * Updates the IKARUS database to the current version.
     *
     * @param context The Context in which this library is used.
     * @param productId a String that identifies the product
     * @param clientData any data (context information) to be associated with this event (may be {@code null}). If
     *                   clientData is not {@code null} then the event delivered to callbacks contains this object
     *                   again to identify where the event comes from.
     *
     * @return whether the update could be started
     */
    public static boolean start(Context context, String productId, Object clientData) {
        return INSTANCE.implementation.start(context, productId, clientData);
    }

    /**
     * Sets whether the UDB variant of the database files is downloaded instead of the plain VDB files.
     *
     * @param context for saving the property for later retrieval. Should be the application context.
     */
    public static void enableUDBDownload(Context context, boolean enableUDBDownload) {
        // Explicit check rather than assert, so a null context fails even when assertions are
        // disabled.
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        // Persisted setting. It changes both the downloaded file names and the main-file version
        // key for all later updates and checks.
        UpdateStorageKeys.DOWNLOAD_UDB.set(context, enableUDBDownload);
    }

    /**
     * Whether the UDB variant of the database files is downloaded instead of the plain VDB files.
     *
     * @param context to get the saved property.
     *
     * @return whether the udb-download is enabled, which is the default.
     */
    public static boolean isUDBDownloadEnabled(Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        return UpdateStorageKeys.DOWNLOAD_UDB.get(context);
    }

    /**
     * Updates the IKARUS database to the current version.
     *
     * @param context The Context in which this library is used.
     * @param productId a String that identifies the product
     * @param clientData any data (context information) to be associated with this event (may be {@code null}). If
     *                   clientData is not {@code null} then the event delivered to callbacks contains this object
     *                   again to identify where the event comes from.
     * @param fileToWriteInto the file to write the new database version into. In most cases, the file where currently
     *                        the old IKARUS database file is stored. You can get the default path for this file with
     *                        {@link #getDefaultDatabasePath(android.content.Context)}.
     * @param httpDownloadBufferSize the size in bytes of the buffer used internally for the download.
     */
    public static boolean start(Context context, String productId, Object clientData, File fileToWriteInto,
                                int httpDownloadBufferSize, Handler handlerForListeners) {
        return INSTANCE.implementation.start(context, productId, clientData, fileToWriteInto, httpDownloadBufferSize,
                                                handlerForListeners);
    }

    /**
     * Checks whether a newer detection database is available from the IKARUS server.
     *
     * @param context The Context in which this library is used.
     * @param productId a String that identifies the product
     * @param clientData any data (context information) to be associated with this event (may be {@code null}). If
     *                   clientData is not {@code null} then the event delivered to callbacks contains this object
     *                   again to identify where the event comes from.
     *
     * @return whether the availability check could be started
     */
    public static boolean startNewVersionAvailabilityCheck(Context context, String productId, Object clientData) {
        return INSTANCE.implementationAvailabilityCheck.start(context, productId, clientData);
    }

    /**
     * Checks whether a newer detection database is available from the IKARUS server.
     * <p>
     * The comparison is made against a detection database file given in {@code fileToWriteInto}.
     *
     * @param context The Context in which this library is used.
     * @param productId a String that identifies the product
     * @param clientData any data (context information) to be associated with this event (may be {@code null}). If
     *                   clientData is not {@code null} then the event delivered to callbacks contains this object
     *                   again to identify where the event comes from.
     * @param fileToWriteInto the file that contains the IKARUS detection database. You can get the default path for
     *                        this file with {@link #getDefaultDatabasePath(android.content.Context)}.
     * @param httpDownloadBufferSize the size in bytes of the buffer used internally for the download.
     */
    public static boolean startNewVersionAvailabilityCheck(Context context, String productId, Object clientData,
                                                           File fileToWriteInto, int httpDownloadBufferSize,
                                                           Handler handlerForListeners) {
        return INSTANCE.implementationAvailabilityCheck.start(context, productId, clientData, fileToWriteInto,
                                                             httpDownloadBufferSize, handlerForListeners);
    }

    /**
     * Checks whether a newer detection database is available from the IKARUS server.
     * <p>
     * The comparison is made against the default detection database file.
     *
     * @param context The Context in which this library is used.
     * @param productId a String that identifies the product
     * @param resultHandler the handler receiving the result of the check.
     */
    @Deprecated
    public static void startAvailabilityCheck(Context context, String productId,
                                              AvailabilityCheckResultHandler resultHandler) {
        // Uses the default database path and a 1024-byte download buffer.
        startAvailabilityCheck(context, productId, resultHandler, getDefaultDatabasePath(context), 1024);
    }

    /**
     * Checks whether a newer detection database is available from the IKARUS server.
     * <p>
     * The comparison is made against the detection database file {@code fileToWriteInto}.
     *
     * @see AvailabilityCheckResultHandler
     * @param context The Context in which this library is used.
     * @param productId a String that identifies the product
     * @param resultHandler the handler receiving the result of the check.
     */
    @Deprecated
    public static void startAvailabilityCheck(Context context, String productId,
                                              AvailabilityCheckResultHandler resultHandler, File fileToWriteInto,
                                              int httpDownloadBufferSize) {
        // Goes through AvailabilityChecker, not implementationAvailabilityCheck.
        AvailabilityChecker.checkAvailability(context, productId, resultHandler, fileToWriteInto,
                                                httpDownloadBufferSize);
    }

    /**
     * Returns the current progress of the running update.
     *
     * @return the current progress of the running update
     */
    public static DatabaseUpdateProgress getCurrentUpdateProgress() {
        return INSTANCE.implementation.getCurrentUpdateProgress();
    }

    /**
     * Returns the current progress of the running availability check.
     *
     * @return the current progress of the running availability check
     */
    public static DatabaseAvailabilityCheckProgress getCurrentAvailabilityCheckProgress() {
        return INSTANCE.implementationAvailabilityCheck.getCurrentUpdateProgress();
    }

    /**
     * Returns meta data for the given IKARUS database.
     *
     * @param database the file to the database to check
     * @return meta data for the given IKARUS database
     * @throws com.telnolin.android.databaseupdates.IkarusDatabaseFileNotFoundException
     *                  if the file is not found
     * @throws com.telnolin.android.databaseupdates.CorruptIkarusDatabaseFileException
     *                  if the file is corrupt
     */
    public static IkarusDatabaseMetaData getDatabaseMetaData(File database)
                throws IkarusDatabaseFileNotFoundException, CorruptIkarusDatabaseFileException {
        if (database == null) {
            throw new NullPointerException("database cannot be null");
        }

        // Checked in Java, so a missing file raises not-found rather than corrupt.
        if (!database.exists()) {
            throw new IkarusDatabaseFileNotFoundException();
        }

        IkarusDatabaseMetaData nativeResult = getDatabaseMetaDataImpl(database.getAbsolutePath());
        // The native call returns null for any file it cannot read as a database, and that is
        // reported as corrupt.
        if (nativeResult == null) {
            throw new CorruptIkarusDatabaseFileException();
        } else {
            return nativeResult;
        }
    }

    /**
     * Cancels the database update, if it is currently running.
     */
    public static void cancel() {
        INSTANCE.implementation.cancel();
    }

    /**
     * Cancels the running availability check, if one is currently running.
     */
    public static void cancelAvailabilityCheck() {
        INSTANCE.implementationAvailabilityCheck.cancel();
    }

    /**
     * Registers a listener for the database update.
     *
     * @param listener the listener to register
     */
    public static void registerListener(IkarusDatabaseUpdaterListener listener) {
        INSTANCE.implementation.registerListener(listener);
    }

    /**
     * Registers a listener for the availability check.
     *
     * @param listener the listener to register
     */
    public static void registerAvailabilityCheckListener(IkarusDatabaseAvailabilityCheckListener listener) {
        INSTANCE.implementationAvailabilityCheck.registerListener(listener);
    }

    /**
     * Unregisters a listener for the database update.
     *
     * @param listener the listener to unregister
     */
    public static void unregisterListener(IkarusDatabaseUpdaterListener listener) {
        INSTANCE.implementation.unregisterListener(listener);
    }

    /**
     * Unregisters a listener for the availability check.
     *
     * @param listener the listener to unregister
     */
    public static void unregisterAvailabilityCheckListener(IkarusDatabaseAvailabilityCheckListener listener) {
        INSTANCE.implementationAvailabilityCheck.unregisterListener(listener);
    }

    /**
     * The path chosen by the update implementation. Pass it as fileToWriteInto to update or check
     * the default database.
     */
    public static File getDefaultDatabasePath(Context context) {
        return INSTANCE.implementation.getDefaultLocalContentRepresentation(context);
    }

    /**
     * Returns the product identifier used the last time to update the database.
     *
     * @param context the context to use for reading the setting
     *
     * @return the product identifier used the last time or "" if no product identifier has been used yet
     */
    public static String getLastUsedProductIdentifier(Context context) {
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }

        // The storage key defaults to "", so this is "" rather than null before the first update.
        String productIdentifier = LastUsedProductIdentifier.get(context);
        assert productIdentifier != null : "product identifier cannot be null";
        return productIdentifier;
    }
}
