package com.telnolin.android.databaseupdates;

/**
 * An exception that indicates that an IKARUS database file does not exist.
 */
public final class IkarusDatabaseFileNotFoundException extends IkarusDatabaseUpdaterException {
    private static final long serialVersionUID = -1632940567991101259L;

    /**
     * Package-private, so only this package can throw it.
     */
    IkarusDatabaseFileNotFoundException() {
        super("IKARUS database file not found");
    }
}
