package com.telnolin.android.smsblacklist;

/**
 * Signals that some method of <tt>IkarusSmsBlacklist</tt> was called although
 * {@link com.telnolin.android.smsblacklist.IkarusSmsBlacklist#initialize(android.content.Context)} or
 * {@link com.telnolin.android.smsblacklist.IkarusSmsBlacklist#initialize(android.content.Context, android.os.Handler)}
 * was not called.
 */
public final class IkarusSmsBlacklistNotInitializedException extends RuntimeException {
    private static final long serialVersionUID = 1279768568116081289L;

    /**
     * Package-private, so only this package throws it, from IkarusSmsBlacklist calls and the
     * receiver before initialization.
     */
    IkarusSmsBlacklistNotInitializedException() {
        super("IKARUS SMS blacklist not initialized");
    }
}
