/*
 * Shared base for database updater implementations. It fixes the local content as a File and the
 * parsed main file as a MainFileParserForDatabase result. The default file is android.vdb in the
 * app's data directory.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.internal.utils.updating.UpdaterImplementation;

import java.io.File;

abstract class
		CommonDatabaseUpdateImplementation<Listener, Event, Progress, Result>
		extends UpdaterImplementation<Listener, Event, Progress, Result, File,
			MainFileParserForDatabase.Result, Integer> {
	@Override
	@StringEncryption
	protected final File getDefaultLocalContentRepresentation(Context context) {
		return new File(context.getApplicationContext().getApplicationInfo().dataDir +
			"/android.vdb");
	}
}
