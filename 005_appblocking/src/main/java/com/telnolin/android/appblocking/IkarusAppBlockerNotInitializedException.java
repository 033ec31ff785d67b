package com.telnolin.android.appblocking;

/**
 * Thrown if any of the other IkarusAppBlocker methods are called before
 * IkarusAppBlocker.initialize has been called.
 */
public final class IkarusAppBlockerNotInitializedException extends RuntimeException {

    /**
     * Fixed serial id for this exception's serialized form.
     */
    private static final long serialVersionUID = 3203212941395474614L;

    /**
     * Package-private and has no message; only checkInitializeCalled throws it.
     */
    IkarusAppBlockerNotInitializedException() {
        // No further initialization needed.
    }

}
