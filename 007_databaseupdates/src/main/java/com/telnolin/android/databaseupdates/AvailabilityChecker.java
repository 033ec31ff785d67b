/*
 * Checks on a worker thread whether a newer database than the local file exists, and reports the
 * answer to a result handler on the thread that asked. checkAvailability starts the worker, which
 * runs doCheckAvailability. That method reads the local version through a native call. Only when a
 * nonzero local version exists does it download the main file, which checkDownloadedMainFile reads
 * into a string and parses for the remote version. Temporary download files are cleared before the
 * worker posts its result.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.updating.FileSystemException;
import com.telnolin.android.internal.utils.updating.MainFileParserException;
import com.telnolin.android.internal.utils.updating.NetworkException;
import com.telnolin.android.internal.utils.updating.OutOfMemoryException;
import com.telnolin.android.internal.utils.updating.TempFileCreator;
import com.telnolin.android.internal.utils.updating.UpdateTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

@Deprecated
final class AvailabilityChecker {
	private AvailabilityChecker() {}

	/**
	 * Reads the whole file line by line, ending each line with a newline, and hands the text to
	 * the parser. An IOException is logged and becomes FileSystemException, while parser failures
	 * pass through as MainFileParserException.
	 */
	private static MainFileParserForDatabase.Result checkDownloadedMainFile(File downloadedMainFile,
			Context context) throws MainFileParserException, FileSystemException {
		assert downloadedMainFile != null : "downloaded main file cannot be null";
		try {
			BufferedReader in = new BufferedReader(new FileReader(downloadedMainFile));
			String line;
			StringBuilder stringBuilder = new StringBuilder();
			while ((line = in.readLine()) != null) {
				stringBuilder.append(line).append("\n");
			}
			in.close();
			String fileContents = stringBuilder.toString();
			MainFileParserForDatabase parser = new MainFileParserForDatabase(fileContents, context);
			return parser.getResult();
		}
		catch (IOException ex) {
			Log.e("Could not open downloaded main file", ex);
			throw new FileSystemException();
		}
	}

	/**
	 * Returns true without downloading when the database file is missing, its version cannot be
	 * read, or its version is 0. Otherwise it returns true when the remote version is greater than
	 * the local one. Temporary files are deleted in every case, including on exceptions.
	 */
	private static boolean doCheckAvailability(Context context, String productId, File database,
			int httpDownloadBufferSize) throws MainFileParserException, FileSystemException,
			NetworkException, OutOfMemoryException {
		assert httpDownloadBufferSize > 0 : "HTTP download buffer size cannot be negative, is " +
				httpDownloadBufferSize;
		try {
			if (!database.exists()) {
				return true;
			}

			Integer localDatabaseVersion = (database.exists()) ?
				CommonDatabaseUpdateTask.getLocalDatabaseVersion(database) : null;
			assert localDatabaseVersion == null || localDatabaseVersion >= 0 :
				"local database version must be null or positive, is " + localDatabaseVersion;
			if (localDatabaseVersion == null || localDatabaseVersion == 0) {
				return true;
			}

			// Reached only with a local version of 1 or more, so a missing or unreadable database
			// never causes a download.
			File downloadedMainFile = UpdateTask.downloadMainFile(context, httpDownloadBufferSize,
				productId);
			assert downloadedMainFile != null : "downloaded main file cannot be null";
			MainFileParserForDatabase.Result mainFileParserResult = checkDownloadedMainFile(
				downloadedMainFile, context);
			assert mainFileParserResult != null : "main-file parser result cannot be null";
			int remoteDatabaseVersion = mainFileParserResult.getRemoteDatabaseVersion();
			// The comparison is strict: local 5 with remote 7 gives true, while equal versions 5
			// and 5 give false.
			return remoteDatabaseVersion > localDatabaseVersion;
		}
		finally {
			// Runs after every return and on exceptions, so the early returns above also clear
			// temporary files.
			TempFileCreator.deleteTemporaryFiles(context);
		}
	}

	static void checkAvailability(final Context context, final String productId,
			final IkarusDatabaseUpdater.AvailabilityCheckResultHandler resultHandler,
			final File database, final int httpDownloadBufferSize) {
		// The Handler is created on the calling thread, so that thread needs a Looper. Both the
		// result callback and the error callback run there, not on the worker.
		final Handler handler = new Handler();
		(new Thread() {
			public void run() {
				try {
					final boolean result = doCheckAvailability(context, productId, database,
						httpDownloadBufferSize);
					handler.post(
						new Runnable() {
							public void run() {
								resultHandler.handleResult(result);
							}
						}
					);
				}
				catch (Exception ex) {
					// Every Exception, checked or runtime, is logged and reported through
					// handleError instead of a result.
					Log.e("Could not check availability", ex);
					handler.post(
						new Runnable() {
							public void run() {
								resultHandler.handleError();
							}
						}
					);
				}
			}
		}).start();
	}
}
