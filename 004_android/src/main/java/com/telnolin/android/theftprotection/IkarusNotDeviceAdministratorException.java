package com.telnolin.android.theftprotection;

/**
 * This exception indicates that the app is not set as device administrator.
 * 
 */
public final class IkarusNotDeviceAdministratorException extends Exception {
    private static final long serialVersionUID = -7717359967044231077L;

    /* package */IkarusNotDeviceAdministratorException(String exceptionMessage) {
        // The message is always prefixed, so callers pass only the detail of the failing
        // operation.
        super("App is not set as device administrator: " + exceptionMessage);
    }
}
