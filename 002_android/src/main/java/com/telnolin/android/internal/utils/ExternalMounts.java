/*
 * Derives the root folders of the external storage volumes from the app's own files folder on each
 * volume, then keeps the roots whose state is mounted. get builds on
 * getPossibleExternalDirectories, so both return roots in the platform's order and without
 * duplicates.
 */
package com.telnolin.android.internal.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the root folders of the external storage volumes, as the platform reports them.
 */
public final class ExternalMounts {
	private ExternalMounts() {
		
	}
	
	/**
	 * @return the absolute root folders of the external storage volumes mounted now, primary included
	 */
	public static List<String> get(Context context) {
		final List<String> mounts = new ArrayList<String>();
		for (final String directory : getPossibleExternalDirectories(context)) {
			// Only MEDIA_MOUNTED counts; a volume in any other state, read-only mounting included,
			// is left out.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(new File(directory)))) {
				mounts.add(directory);
			}
		}
		return mounts;
	}
	
	/**
	 * @return the root folders of every external storage volume the platform reports, mounted or not
	 */
	public static List<String> getPossibleExternalDirectories(Context context) {
		final List<String> directories = new ArrayList<String>();
		// An entry such as /storage/emulated/0/Android/data/com.example.app/files is cut before
		// its first "/Android/", giving /storage/emulated/0; a path without "/Android/" is kept
		// whole. A null entry means the volume is not available and is skipped.
		for (final File filesDirectory : context.getExternalFilesDirs(null)) {
			if (filesDirectory == null) {
				continue;
			}
			final String path = filesDirectory.getAbsolutePath();
			final int end = path.indexOf("/Android/");
			final String root = end < 0 ? path : path.substring(0, end);
			// A root already listed is not added again, and the first occurrence keeps its place.
			if (!directories.contains(root)) {
				directories.add(root);
			}
		}
		return directories;
	}
}
