/*
 * Checked exception whose message describes why main-file text could not be parsed.
 */
package com.telnolin.android.internal.utils.updating;

public final class MainFileParserException extends Exception
{
	
	public MainFileParserException(final String message)
	{
		super(message);
		assert null != message : "message cannot be null";
	}
	
// FIELDS:
	
	private static final long serialVersionUID = 8902817380383412820L;
}
