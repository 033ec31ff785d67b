package com.telnolin.android.appblocking;

/**
 * Thrown if any of the other IkarusAppLaunchDetector methods are called
 * before {@link IkarusAppLaunchDetector#initialize(Context)} or
 * {@link IkarusAppLaunchDetector#initialize(Context, Handler)} has been called.
 */
public final class IkarusAppLaunchDetectorNotInitializedException extends RuntimeException {

    /**
     * Fixed serial id for this exception's serialized form.
     */
    private static final long serialVersionUID = 4255864676442339971L;

    /**
     * Package-private and has no message; only checkInitializeCalled in the detector throws it.
     */
    IkarusAppLaunchDetectorNotInitializedException() {
        // No further initialization needed.
    }

}
