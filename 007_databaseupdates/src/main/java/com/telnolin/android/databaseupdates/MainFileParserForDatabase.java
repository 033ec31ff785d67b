/*
 * Parses the server's main file through the base class and picks the database version from the
 * "androidvdbudb" or "androidvdb" entry, following the stored DOWNLOAD_UDB switch. It returns that
 * version in a Result together with the full and diff URL bases, which DatabaseUpdateTask combines
 * with filenames.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.updating.MainFileParserException;
import com.telnolin.android.internal.utils.updating.MainFileParserForStandardPl;

final class MainFileParserForDatabase extends MainFileParserForStandardPl<MainFileParserForDatabase.Result> {
    static final class Result extends MainFileParserForStandardPl.Result {
        private final int remoteDatabaseVersion;

        private Result(String fullUrl, String diffUrl, int remoteDatabaseVersion) {
            super(fullUrl, diffUrl);

            this.remoteDatabaseVersion = remoteDatabaseVersion;
        }

        int getRemoteDatabaseVersion() {
            return remoteDatabaseVersion;
        }
    }

    @StringEncryption
    private static final String DATABASE_KEY = "androidvdb";

    @StringEncryption
    private static final String DATABASE_WITH_UDB_KEY = "androidvdbudb";

    /**
     * Holds -1 until the constructor assigns the version read from the chosen key.
     */
    private int databaseVersion = -1;

    MainFileParserForDatabase(String mainFileContents, Context context) throws MainFileParserException {
        super(mainFileContents);

        // Same switch that DatabaseUpdateTask uses to build filenames, so the version matches the
        // file family being downloaded.
        if (UpdateStorageKeys.DOWNLOAD_UDB.get(context)) {
            databaseVersion = getVersion(DATABASE_WITH_UDB_KEY);
        } else {
            databaseVersion = getVersion(DATABASE_KEY);
        }
    }

    /**
     * Called after the constructor has set databaseVersion.
     */
    @Override
    protected Result getResult() {
        return new Result(getFullUrl(), getDiffUrl(), databaseVersion);
    }
}
