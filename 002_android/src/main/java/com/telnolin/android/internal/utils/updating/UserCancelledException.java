/*
 * Exception carrying no message, signalling that an update was cancelled.
 */
package com.telnolin.android.internal.utils.updating;

public final class UserCancelledException extends Exception {

    private static final long serialVersionUID = -6370398439117327825L;

}
