package com.telnolin.android.databaseupdates;

/**
 * An exception that indicates that the updating of Ikarus database failed.
 */
public abstract class IkarusDatabaseUpdaterException extends RuntimeException {
    private static final long serialVersionUID = 189457055947821650L;

    /**
     * Package-private constructor, so all subclasses live in this package.
     */
    IkarusDatabaseUpdaterException(String message) {
        super(message);
    }
}
