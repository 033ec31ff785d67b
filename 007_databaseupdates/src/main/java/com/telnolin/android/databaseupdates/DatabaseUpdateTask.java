/*
 * Brings a local virus database file up to the version announced by the server's main file.
 * proceedAccordingToMainFile reads the local version and records the product id. It does a full
 * download when the file is missing or its version is unreadable, and stops when the remote
 * version is not newer. Otherwise it downloads a diff, checks and patches it natively into a
 * temporary file, and falls back to a full download if that fails. Every new file reaches the
 * database path through replaceDatabaseWith, and the getResult overrides map each exception kind
 * to a DatabaseUpdateResult.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.databaseupdates.UrlParameterSwitch;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.updating.FileSystemException;
import com.telnolin.android.internal.utils.updating.MainFileUrl;
import com.telnolin.android.internal.utils.updating.NetworkException;
import com.telnolin.android.internal.utils.updating.OutOfMemoryException;
import com.telnolin.android.internal.utils.updating.TempFileCreator;
import com.telnolin.android.internal.utils.updating.UserCancelledException;

import java.io.File;
import java.util.Locale;

/**
 * Task that updates the IKARUS virus database according to the server's main-file.
 * If there is no readable local database, the full database is downloaded. If the local database is outdated, a diff
 * is downloaded and applied, falling back to a full download if that fails.
 */
@ClassEncryption
final class DatabaseUpdateTask extends CommonDatabaseUpdateTask<IkarusDatabaseUpdaterListener, DatabaseUpdateEvent,
                                                                DatabaseUpdateProgress, DatabaseUpdateResult> {
    /**
     * Process-wide flag, so the "C" main-file URL parameter is registered by the first constructed
     * task only; volatile so that constructors on other threads see the write.
     */
    private static volatile boolean urlParameterAddedToMap = false;

    /**
     * Native check, on the diff's absolute path, used to decide whether a downloaded diff may be
     * applied for the step from localVersion to remoteVersion.
     */
    private static native boolean isValidDatabaseDiffFileImpl(int localVersion, int remoteVersion, String diffFile);

    /**
     * Native patch that builds patchedDatabase from currentDatabase plus diffFile; a false return
     * makes the caller fall back to a full download.
     */
    private static native boolean patchDatabaseImpl(String currentDatabase, String patchedDatabase, String diffFile);

    private static boolean isValidDatabaseDiffFile(int localVersion, int remoteVersion, File diff) {
        assert diff != null : "file cannot be null";
        return isValidDatabaseDiffFileImpl(localVersion, remoteVersion, diff.getAbsolutePath());
    }

    /**
     * Deletes the current database, then renames the replacement onto its path. The replacement
     * file itself is moved, so the temporary file is used up. If the rename fails after the
     * delete, no database file is left and FileSystemException is thrown.
     */
    private void replaceDatabaseWith(File replacement) throws FileSystemException {
        assert replacement != null : "replacement cannot be null";

        if (getDatabase().exists()) {
            boolean successfullyDeleted = getDatabase().delete();
            if (!successfullyDeleted) {
                Log.e("Could not delete " + getDatabase().getAbsolutePath());
                throw new FileSystemException();
            }
        }

        boolean successfullyRenamed = replacement.renameTo(getDatabase());
        if (!successfullyRenamed) {
            Log.e("Could not rename " + replacement.getAbsolutePath() + " to " + getDatabase().getAbsolutePath());
            throw new FileSystemException();
        }
    }

    private static boolean patchDatabase(File currentDatabase, File patchedDatabase, File diff) {
        assert currentDatabase != null : "current database cannot be null";
        assert patchedDatabase != null : "patched database cannot be null";
        assert diff != null : "diff cannot be null";
        return patchDatabaseImpl(currentDatabase.getAbsolutePath(), patchedDatabase.getAbsolutePath(),
                                    diff.getAbsolutePath());
    }

    /**
     * Writes the patched result into a separate file, so the live database stays untouched until
     * replaceDatabaseWith swaps it in.
     */
    private boolean createPatchedDatabase(File patchedDatabase, File diff) {
        assert patchedDatabase != null : "patched database cannot be null";
        assert diff != null : "diff cannot be null";

        return patchDatabase(getDatabase(), patchedDatabase, diff);
    }

    /**
     * Returns true only when the diff was downloaded, passed the native check, was patched and was
     * swapped in. False tells the caller to do a full download instead. UserCancelledException is
     * not caught and propagates.
     */
    private boolean downloadDiffAndPatchDatabase(int localDatabaseVersion,
                                                 MainFileParserForDatabase.Result mainFileParserResult)
            throws FileSystemException, UserCancelledException, OutOfMemoryException {
        assert localDatabaseVersion >= 0 : "local database version must be positive, is " + localDatabaseVersion;
        assert mainFileParserResult != null : "main-file parser result cannot be null";

        Log.i("Attempting to download diff and patch database");
        int remoteDatabaseVersion = mainFileParserResult.getRemoteDatabaseVersion();
        // Example: local 1234, remote 1240, UDB off gives "androidvdb000001240-000001234.diff",
        // appended to the diff URL base from the main file.
        String diffFilename = getRemoteDiffFilename(localDatabaseVersion, remoteDatabaseVersion, getContext());
        String completeDiffUrl = mainFileParserResult.getDiffUrl() + diffFilename;

        try {
            File downloadedDiff = downloadContentToFile(completeDiffUrl);
            if (!isValidDatabaseDiffFile(localDatabaseVersion, mainFileParserResult.getRemoteDatabaseVersion(),
                                            downloadedDiff)) {
                Log.e("Diff could be downloaded but is not valid, will try full download");
                return false;
            }
            // Patching goes into a temporary file, so a failed patch leaves the existing database
            // usable.
            File temporaryNewPatchedDatabase = TempFileCreator.createTempFile(getContext());
            boolean patchingSucceeded = createPatchedDatabase(temporaryNewPatchedDatabase, downloadedDiff);
            if (patchingSucceeded) {
                Log.i("Diff download and patching succeeded");
                replaceDatabaseWith(temporaryNewPatchedDatabase);
                return true;
            } else {
                Log.e("Diff download succeeded but local patching failed, will try full download");
                return false;
            }
        } catch (NetworkException e) {
            Log.i("Could not download diff, will try full download");
            return false;
        } catch (FileSystemException e) {
            Log.e("Could not write diff into local file, aborting", e);
            throw e;
        } catch (OutOfMemoryException e) {
            Log.e("Out of memory, aborting", e);
            throw e;
        }
    }

    /**
     * Unlike the diff path, a NetworkException here is not caught and propagates to the caller.
     */
    private void downloadCompleteDatabaseAndReplace(MainFileParserForDatabase.Result mainFileParserResult)
            throws NetworkException, FileSystemException, UserCancelledException,
                    OutOfMemoryException {
        assert mainFileParserResult != null : "main-file parser result cannot be null";

        Log.i("Attempting to download full database and replace local file");
        // Example: remote 1240 gives "androidvdb000001240.vdb", or "androidvdbudb000001240.vdb"
        // when UDB download is enabled.
        String fullFilename = getRemoteFullFilename(mainFileParserResult.getRemoteDatabaseVersion(), getContext());
        String completeFullUrl = mainFileParserResult.getFullUrl() + fullFilename;

        File downloadedFull = downloadContentToFile(completeFullUrl);
        replaceDatabaseWith(downloadedFull);
    }

    /**
     * The remote version comes first and each version is zero-padded to nine digits. The prefix
     * follows the same DOWNLOAD_UDB switch that MainFileParserForDatabase uses to choose its
     * version key.
     */
    private static String getRemoteDiffFilename(int localVersion, int remoteVersion, Context context) {
        assert remoteVersion >= 0 : "remote version must be positive, is " + remoteVersion;
        assert localVersion >= 0 : "local version must be positive, is " + localVersion;

        if (UpdateStorageKeys.DOWNLOAD_UDB.get(context)) {
            return String.format(Locale.US, "androidvdbudb%09d-%09d.diff", remoteVersion, localVersion);
        } else {
            return String.format(Locale.US, "androidvdb%09d-%09d.diff", remoteVersion, localVersion);
        }
    }

    private static String getRemoteFullFilename(int remoteVersion, Context context) {
        assert remoteVersion >= 0 : "remote version must be positive, is " + remoteVersion;

        if (UpdateStorageKeys.DOWNLOAD_UDB.get(context)) {
            return String.format(Locale.US, "androidvdbudb%09d.vdb", remoteVersion);
        } else {
            return String.format(Locale.US, "androidvdb%09d.vdb", remoteVersion);
        }
    }

    DatabaseUpdateTask(DatabaseUpdaterImplementation containingImplementation, Context callerContext,
                       Handler handlerForListeners, String productId, Object clientData, File database) {
        super(containingImplementation, callerContext, handlerForListeners, productId, clientData, database);

        // The retriever reports "0" when no database file exists, and otherwise the version read
        // from the file returned by this task's getDatabase().
        if (!urlParameterAddedToMap && UrlParameterSwitch.useDefaultParameterC()) {
            MainFileUrl.addUrlParameter("C", new MainFileUrl.UrlParameterRetriever() {
                @Override
                protected String doRetrieveUrlParameter(Context context) {
                    if (!getDatabase().exists()) {
                        return "0";
                    } else {
                        return String.valueOf(getLocalDatabaseVersion(getDatabase()));
                    }
                }
            });
        }

        // Set even when the switch prevented registration, so later tasks never attempt it again.
        setUrlParameterAddedToMap(true);
    }

    private synchronized void setUrlParameterAddedToMap(boolean value) {
        urlParameterAddedToMap = value;
    }

    @Override
    protected DatabaseUpdateEvent createEvent() {
        return new DatabaseUpdateEvent(getClientData());
    }

    /**
     * Decision order: missing file, then unreadable version, then up to date, then diff with
     * full-download fallback.
     */
    @Override
    protected DatabaseUpdateResult proceedAccordingToMainFile(MainFileParserForDatabase.Result mainFileParserResult)
            throws UserCancelledException, FileSystemException, NetworkException,
                    OutOfMemoryException {
        // Integer, because null marks an existing file whose version could not be read.
        Integer localDatabaseVersion;
        if (getDatabase().exists()) {
            localDatabaseVersion = getLocalDatabaseVersion(getDatabase());
        } else {
            localDatabaseVersion = null;
        }

        assert localDatabaseVersion == null || localDatabaseVersion >= 0
                : "local database version must be null or positive, is " + localDatabaseVersion;

        // Stored before any download, so it is recorded even if the update later fails.
        LastUsedProductIdentifier.set(getContext(), getProductId());

        if (!getDatabase().exists()) {
            downloadCompleteDatabaseAndReplace(mainFileParserResult);
            return DatabaseUpdateResult.DATABASE_UPDATED;
        } else if (localDatabaseVersion == null) {
            // A failed delete is only logged, because replaceDatabaseWith deletes again and throws
            // if that fails.
            boolean success = getDatabase().delete();
            if (!success) {
                Log.w("Database couldn't be deleted");
            }
            downloadCompleteDatabaseAndReplace(mainFileParserResult);
            return DatabaseUpdateResult.DATABASE_UPDATED;
        }

        int remoteDatabaseVersion = mainFileParserResult.getRemoteDatabaseVersion();
        // Example: local 1240 and remote 1240 (or lower) gives DATABASE_WAS_UP_TO_DATE with
        // nothing downloaded.
        if (remoteDatabaseVersion <= localDatabaseVersion) {
            return DatabaseUpdateResult.DATABASE_WAS_UP_TO_DATE;
        }
        boolean patchingSucceeded = downloadDiffAndPatchDatabase(localDatabaseVersion, mainFileParserResult);
        if (!patchingSucceeded) {
            downloadCompleteDatabaseAndReplace(mainFileParserResult);
        }
        return DatabaseUpdateResult.DATABASE_UPDATED;
    }

    /**
     * Unknown and main-file parser exceptions both map to INTERNAL_ERROR.
     */
    @Override
    protected DatabaseUpdateResult getResultUnknownException() {
        return DatabaseUpdateResult.INTERNAL_ERROR;
    }

    @Override
    protected DatabaseUpdateProgress createProgress(int alreadyDownloaded, int downloadSize) {
        return new DatabaseUpdateProgress(alreadyDownloaded, downloadSize);
    }

    @Override
    protected DatabaseUpdateResult getResultFileSystemException() {
        return DatabaseUpdateResult.LOCAL_FILE_ERROR;
    }

    @Override
    protected DatabaseUpdateResult getResultMainFileParserException() {
        return DatabaseUpdateResult.INTERNAL_ERROR;
    }

    @Override
    protected DatabaseUpdateResult getResultNetworkException() {
        return DatabaseUpdateResult.DOWNLOAD_ERROR;
    }

    @Override
    protected DatabaseUpdateResult getResultUserCancelledException() {
        return DatabaseUpdateResult.CANCELLED;
    }

    /**
     * Out-of-memory is reported to listeners as DOWNLOAD_ERROR, the same as a network failure.
     */
    @Override
    protected DatabaseUpdateResult getResultOutOfMemoryException() {
        return DatabaseUpdateResult.DOWNLOAD_ERROR;
    }
}
