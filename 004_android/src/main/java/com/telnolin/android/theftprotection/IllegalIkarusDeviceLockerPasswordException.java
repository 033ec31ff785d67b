package com.telnolin.android.theftprotection;

/**
 * This exception indicates that the password used to activate/modify
 * the device locker is illegal.
 * 
 */
public final class IllegalIkarusDeviceLockerPasswordException extends RuntimeException {
    private static final long serialVersionUID = 1912738003752323788L;

    /**
     * Fixed message that carries no detail about why the password was rejected.
     */
    public IllegalIkarusDeviceLockerPasswordException() {
        super("Illegal password");
    }
}
