/*
 * A fixed switch: useDefaultParameterC takes no input, reads no state and always returns true.
 */
package com.telnolin.android.internal.databaseupdates;

public final class UrlParameterSwitch {
	private UrlParameterSwitch() {
		
	}
	
	/**
	 * The database updater sends its own URL parameter C, the local database version.
	 */
	public static boolean useDefaultParameterC() {
		return true;
	}
}
