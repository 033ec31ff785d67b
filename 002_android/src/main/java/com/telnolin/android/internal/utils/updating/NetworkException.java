/*
 * Checked exception for failures opening or reading a download; an optional description appears in
 * quotes in the message.
 */
package com.telnolin.android.internal.utils.updating;

public final class NetworkException extends Exception
{
	
	public NetworkException()
	{
	}
	
	public NetworkException(final String descr)
	{
		super("Exception: \"" + descr + "\"");
	}
	
// FIELDS:
	
	private static final long serialVersionUID = 553362067810846195L;
	
}
