/*
 * Checked exception reporting that reading a download ran out of memory.
 */
package com.telnolin.android.internal.utils.updating;

public final class OutOfMemoryException extends Exception
{
	
	public OutOfMemoryException()
	{
	}
	
// FIELDS:
	
	private static final long serialVersionUID = -6219874578286826238L;
}
