/*
 * Base for database update tasks. It keeps the local database file and gives UpdateTask the
 * database-specific main-file parser. The static getLocalDatabaseVersion wraps a native reader and
 * turns its failure code into null. AvailabilityChecker and DatabaseAvailabilityCheckTask also use
 * it to compare local and remote versions.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.os.Handler;

import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.updating.MainFileParserException;
import com.telnolin.android.internal.utils.updating.UpdateTask;

import java.io.File;

abstract class
		CommonDatabaseUpdateTask<Listener, Event, Progress, Result>
		extends UpdateTask<Listener, File, Event, Progress, Result, MainFileParserForDatabase.Result,
			Integer> {
	private native static int getLocalDatabaseVersionImpl(String database);

	static Integer getLocalDatabaseVersion(File database) {
		assert database != null : "database cannot be null";

		int nativeResult = getLocalDatabaseVersionImpl(database.getAbsolutePath());
		// -1 is the native failure code. Both callers treat the resulting null like a missing
		// database, meaning a new version is wanted.
		if (nativeResult == -1) {
			Log.e("Could not retrieve local database version");
			return null;
		}
		else {
			assert nativeResult >= 0 : "native result must be positive, is " + nativeResult;
			return nativeResult;
		}
	}

	private final File database;

	protected CommonDatabaseUpdateTask(CommonDatabaseUpdateImplementation<Listener, Event, Progress,
			Result> containingImplementation, Context context, Handler handlerForListeners,
			String productId, Object clientData, File database) {
		super(containingImplementation, context, handlerForListeners, productId, clientData);

		assert database != null : "database cannot be null";
		this.database = database;
	}

	protected final File getDatabase() {
		assert database != null : "database cannot be null";
		return database;
	}

	@Override
	protected final MainFileParserForDatabase createMainFileParser(String fileContents)
			throws MainFileParserException {
		// A new parser is built on each call, using the task's context.
		return new MainFileParserForDatabase(fileContents, getContext());
	}
}
