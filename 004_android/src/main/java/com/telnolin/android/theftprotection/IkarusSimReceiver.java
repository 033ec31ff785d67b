package com.telnolin.android.theftprotection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.telnolin.android.internal.utils.Log;

/**
 * The {@link BroadcastReceiver} to be declared in the manifest to use {@link IkarusSimChangeDetector}.
 * It must never be called directly.
 * 
 */
@SuppressWarnings("unused") // Used by the manifest
public final class IkarusSimReceiver extends BroadcastReceiver {
    // Received actions are forwarded to the Handler set by IkarusSimChangeDetector.
    private static final Object LOCK = new Object();
    /**
     * Set once by initialize() and read under LOCK on every broadcast.
     */
    private static Handler staticHandler;

    /* package */ static void setHandler(@NonNull Handler handler) {
        assert handler != null : "handler cannot be null";

        synchronized(LOCK) {
            assert staticHandler == null : "static handler must be null";
            staticHandler = handler;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        synchronized(LOCK) {
            if(staticHandler == null) {
                Log.e("No handler set. Guess: did you forget to call IkarusSimChangeDetector.initialize in the onCreate method of your Application subclass?");
                // Thrown so that a broadcast received before initialize() fails loudly instead of
                // being dropped.
                throw new IkarusSimChangeDetectorNotInitializedException();
            }

            // Posted rather than handled inline, so SIM checks and listener callbacks run on the
            // handler's thread.
            staticHandler.post(new Runnable() {
                @Override
                public void run() {
                    IkarusSimChangeDetector.onBroadcastReceiverAction(intent.getAction());
                }
            });
        }
    }
}
