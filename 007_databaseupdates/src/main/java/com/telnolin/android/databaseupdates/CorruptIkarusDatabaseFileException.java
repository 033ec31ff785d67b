/*
 * Exception for a corrupt database file, always carrying the same fixed message.
 */
package com.telnolin.android.databaseupdates;

public final class CorruptIkarusDatabaseFileException extends IkarusDatabaseUpdaterException {
	private static final long serialVersionUID = 7831576797114072004L;

	CorruptIkarusDatabaseFileException() {
		super("IKARUS database file corrupt");
	}
}
