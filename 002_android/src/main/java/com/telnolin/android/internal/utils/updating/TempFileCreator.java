/*
 * Creates temporary update files, named with the UPDATE prefix and the .tmp suffix, in the app's
 * files directory. It also deletes every file matching that pattern from both the files directory
 * and the app data directory. createTempFile reports failure by returning null, not by throwing.
 */
package com.telnolin.android.internal.utils.updating;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates a temporary file for downloading update files
 */
public final class TempFileCreator
{
	
// PRIVATE:
	
	private static final String TEMPORARY_FILE_PREFIX = "UPDATE";
	private static final String TEMPORARY_FILE_SUFFIX = ".tmp";
	
// PUBLIC:
	
	/**
	 * Deletes temporary files.
	 */
	public static void deleteTemporaryFiles(final Context context)
	{
		assert null != context : "context cannot be null";
		
		// listFiles is not recursive, so only the direct children of each directory are checked.
		final List<File> allFilesInFilesDirectory = Arrays.asList(context.getApplicationContext().getFilesDir().listFiles());
		final List<File> allFilesInDataDirectory = Arrays.asList(new File(context.getApplicationContext().getApplicationInfo().dataDir).listFiles());
		final List<File> allFiles = new ArrayList<File>();
		allFiles.addAll(allFilesInFilesDirectory);
		allFiles.addAll(allFilesInDataDirectory);
		
		for (final File file : allFiles)
		{
			final String leafPath = file.getName();
			// A file is deleted only if its name has both the prefix and the suffix, for example
			// UPDATE123.tmp. A failed deletion is logged and the loop goes on.
			if (false == leafPath.startsWith(TEMPORARY_FILE_PREFIX) || false == leafPath.endsWith(TEMPORARY_FILE_SUFFIX))
			{
				continue;
			}
			else
			{
				if (file.delete())
				{
					Log.i("Deleted temporary update file " + leafPath);
				}
				else
				{
					Log.e("Could not delete temporary update file " + leafPath);
				}
			}
		}
	}
	
	public static File createTempFile(final Context context)
	{
		assert null != context : "context cannot be null";
		try
		{
			// File.createTempFile inserts a generated part between prefix and suffix, so each
			// download gets a distinct file.
			return File.createTempFile(TEMPORARY_FILE_PREFIX, TEMPORARY_FILE_SUFFIX, context.getApplicationContext().getFilesDir());
		}
		catch (final IOException ex)
		{
			Log.e("Could not create temporary output file", ex);
			return null;
		}
	}
}
