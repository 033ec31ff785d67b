package com.telnolin.android.theftprotection;

/**
 * This exception indicates that no password was previously saved.
 *
 */
public final class NoIkarusPasswordAvailableException extends RuntimeException {
    private static final long serialVersionUID = -1878619444889736140L;

    /**
     * Fixed message; unchecked, so callers need not declare it.
     */
    public NoIkarusPasswordAvailableException() {
        super("No password was previosly saved");
    }
}
