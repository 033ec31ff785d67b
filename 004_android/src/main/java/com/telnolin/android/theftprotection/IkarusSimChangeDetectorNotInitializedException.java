package com.telnolin.android.theftprotection;

/**
 * This exception is thrown when you try to register a listener to {@link IkarusSimChangeDetector} or
 * you try to perform any operation involving SIM-change detection and that service
 * is not initialized. To initialize it, you need to call
 * {@link IkarusSimChangeDetector#initialize(Context)}.
 * 
 */
public final class IkarusSimChangeDetectorNotInitializedException extends RuntimeException {
    /**
     * Unchecked: enable, isEnabled, listener registration and IkarusSimReceiver throw it without
     * declaring it.
     */
    private static final long serialVersionUID = 7651676043323786799L;

    /* package */IkarusSimChangeDetectorNotInitializedException() {
    }
}
