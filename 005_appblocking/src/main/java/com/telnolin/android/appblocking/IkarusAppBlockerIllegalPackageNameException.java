package com.telnolin.android.appblocking;

/**
 * Thrown if an illegal package name is passed to {@link IkarusAppBlocker#setAppsToBeBlocked(java.util.Collection)}.
 */
public final class IkarusAppBlockerIllegalPackageNameException extends RuntimeException {

    /**
     * Fixed serial id for this exception's serialized form.
     */
    private static final long serialVersionUID = -5244416173913352312L;

    /**
     * Package-private, so it is only thrown from inside this package.
     */
    IkarusAppBlockerIllegalPackageNameException(final String message) {
        super(message);
    }

}
