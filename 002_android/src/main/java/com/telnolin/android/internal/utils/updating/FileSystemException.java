/*
 * Checked exception for failures creating, writing or reading update files.
 */
package com.telnolin.android.internal.utils.updating;

public final class FileSystemException extends Exception
{
	
// FIELDS:
	
	private static final long serialVersionUID = -1730701986056159504L;
	
}
