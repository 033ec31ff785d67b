/*
 * Runs at most one content update per updater instance and forwards its lifecycle to registered
 * listeners. The public start method checks its arguments, the app's permissions and the product
 * ID. Under a lock, it then claims the update by setting currentUpdateProgress, asks the subclass
 * to create an UpdateTask and executes it. The package-private callbacks pass started, progress,
 * completion and permission events to every listener through abstract hooks that subclasses
 * implement. endUpdate clears the progress, which lets the next start proceed.
 */
package com.telnolin.android.internal.utils.updating;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.utils.IkarusPermissionChecker;
import com.telnolin.android.internal.utils.Log;
import com.telnolin.android.internal.utils.ProductIdentifierChecker;
import com.telnolin.android.internal.utils.SafeListenerCollection;
import com.telnolin.android.internal.utils.SafeListenerCollection.ListenerTask;
import com.telnolin.android.utils.MalformedIkarusProductIdentifierException;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

@ClassEncryption
public abstract class UpdaterImplementation
<Listener, Event, Progress, Result, LocalContentRepresentation, MainFileParserResult, Version> {
    
    /**
     * Static, so every updater instance shares it even though each instance keeps its own
     * progress; it guards progress reads and writes and the claim step in start.
     */
    private static final Object LOCK = new Object();
    
    /**
     * Buffer size the convenience start overload passes to task.execute.
     */
    private static final int DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE = 1024;
    
    private final SafeListenerCollection<Listener> listeners =
            SafeListenerCollection.newInstance();
    
    /**
     * Task created by the latest start; cancel forwards to it, and start resets it to null when
     * creation or execution fails.
     */
    private UpdateTask
    <Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version>
            task = null;
    
    /**
     * Doubles as the running flag: start refuses to begin while it is non-null, start sets it to
     * the just-started value, and endUpdate clears it.
     */
    private Progress currentUpdateProgress;
    
    protected UpdaterImplementation() {
    }
    
    /**
     * Runs outside LOCK, unlike the progress callback.
     */
    final void onUpdateStarted(final Event event) {
        listeners.iterate(new ListenerTask<Listener>() {
            
            @Override
            protected void doRun(final Listener listener) {
                doOnUpdateStarted(listener, event);
            }
            
        });
    }
    
    /**
     * Stores the progress and notifies listeners while holding LOCK, so a concurrent
     * getCurrentUpdateProgress blocks until the notifications finish. The hook gets no progress
     * argument; the stored value is read through getCurrentUpdateProgress.
     */
    final void onUpdateProgress(final Progress progress, final Event event) {
        synchronized (LOCK) {
            assert progress != null;
            currentUpdateProgress = progress;
            
            listeners.iterate(new ListenerTask<Listener>() {
                
                @Override
                protected void doRun(final Listener listener) {
                    doOnUpdateProgress(listener, event);
                }
                
            });
        }
    }
    
    /**
     * Does not clear the progress; endUpdate does that separately. start also calls this for the
     * missing-permission case, when no update was claimed.
     */
    final void onUpdateCompleted(final Result result, final Event event) {
        assert result != null : "result cannot be null";
        
        listeners.iterate(new ListenerTask<Listener>() {
            
            @Override
            protected void doRun(final Listener listener) {
                doOnUpdateCompleted(listener, result, event);
            }
            
        });
    }
    
    final void onPermissionNotAvailable(final String permission) {
        assert permission != null : "permission cannot be null";
        
        listeners.iterate(new ListenerTask<Listener>() {
            
            @Override
            protected void doRun(final Listener listener) {
                doOnPermissionNotAvailable(listener, permission);
            }
            
        });
    }
    
    /**
     * Releases the claim made in start; the assertion requires that a claim exists. start calls
     * this on its failure paths.
     */
    final void endUpdate() {
        synchronized (LOCK) {
            assert currentUpdateProgress != null;
            currentUpdateProgress = null;
        }
        
        Log.i("Ended");
    }
    
    protected abstract void doOnUpdateStarted(Listener listener, Event event);
    
    protected abstract void doOnUpdateProgress(Listener listener, Event event);
    
    protected abstract void doOnUpdateCompleted(Listener listener, Result result, Event event);
    
    protected abstract void doOnPermissionNotAvailable(Listener listener, String permission);
    
    /**
     * Called while LOCK is held; start catches and logs any exception from it and releases the
     * claim.
     */
    protected abstract UpdateTask
    <Listener, LocalContentRepresentation, Event, Progress, Result, MainFileParserResult, Version>
            createUpdateTask(Context context,
                             Handler handlerForListeners,
                             String productId,
                             Object clientContent,
                             LocalContentRepresentation localContentRepresentation);
    
    /**
     * Must be non-null, since start uses a non-null progress as the marker that an update is
     * running.
     */
    protected abstract Progress getUpdateProgressJustStarted();
    
    /**
     * Result that start reports when READ_PHONE_STATE is missing on API 23 or higher.
     */
    protected abstract Result getPermissionNotAvailableResult();
    
    protected abstract Event createEvent(Object clientContent);
    
    protected abstract LocalContentRepresentation
            getDefaultLocalContentRepresentation(Context context);
    
    /**
     * Returns null when no update is running.
     */
    public final Progress getCurrentUpdateProgress() {
        synchronized (LOCK) {
            return currentUpdateProgress;
        }
    }
    
    /**
     * Uses the subclass's default local content, a 1024-byte buffer and a handler on the main
     * looper for listener calls.
     */
    public final boolean start(final Context context, final String productId,
                               final Object clientContent) {
                               
        return start(context,
                     productId,
                     clientContent,
                     getDefaultLocalContentRepresentation(context),
                     DEFAULT_HTTP_DOWNLOAD_BUFFER_SIZE,
                     new Handler(Looper.getMainLooper()));
    }
    
    /**
     * Checks run in order: arguments, INTERNET, READ_PHONE_STATE, product ID, then the claim. It
     * returns true only after the task is executing. Invalid input throws, and a refused or failed
     * start returns false.
     */
    public final boolean start(final Context context,
                               final String productId,
                               final Object clientContent,
                               final LocalContentRepresentation localContentRepresentation,
                               final int httpDownloadBufferSize,
                               final Handler handlerForListeners) {
                               
        if (context == null) {
            throw new NullPointerException("context cannot be null");
        }
        if (productId == null) {
            throw new NullPointerException("productId cannot be null");
        }
        if (localContentRepresentation == null) {
            throw new NullPointerException("localContentRepresentation cannot be null");
        }
        if (httpDownloadBufferSize <= 0) {
            throw new IllegalArgumentException("httpDownloadBufferSize size cannot be "
                    + httpDownloadBufferSize);
                    
        }
        if (handlerForListeners == null) {
            throw new NullPointerException("handlerForListeners cannot be null");
        }
        
        // INTERNET is granted at install time, so lacking it means the app's manifest does not
        // declare it.
        if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.INTERNET)) {
            throw new ManifestRequirementsNotMetException(Manifest.permission.INTERNET);
        }
        
        // From API 23 (M), READ_PHONE_STATE is granted at runtime, so its absence is reported to
        // listeners instead of thrown. Below that, it comes from the manifest alone.
        if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                onPermissionNotAvailable(Manifest.permission.READ_PHONE_STATE);
                onUpdateCompleted(getPermissionNotAvailableResult(),
                                  createEvent(clientContent));
                                  
                // Returns before the claim, so currentUpdateProgress stays untouched.
                return false;
            } else {
                throw new ManifestRequirementsNotMetException(Manifest.permission.READ_PHONE_STATE);
            }
        }
        
        if (!ProductIdentifierChecker.isValid(productId)) {
            throw new MalformedIkarusProductIdentifierException(productId);
        }
        
        // The check and the claim happen under the same lock, so two concurrent starts cannot both
        // pass.
        synchronized (LOCK) {
            if (currentUpdateProgress != null) {
                Log.i("Not started because another update is already running");
                return false;
            }
            
            currentUpdateProgress = getUpdateProgressJustStarted();
            
            Log.i("Started");
            
            try {
                task = createUpdateTask(context,
                                        handlerForListeners,
                                        productId,
                                        clientContent,
                                        localContentRepresentation);
            } catch (final Exception e) {
                Log.e("Could not create task", e);
                
                task = null;
                
                // Undoes the claim so a later start is not refused.
                endUpdate();
                
                return false;
            }
            
            // If execute throws, cancel is tried as cleanup, and errors from cancel are only
            // logged.
            try {
                task.execute(httpDownloadBufferSize);
            } catch (final Exception e) {
                Log.e("Could not execute task", e);
                
                try {
                    task.cancel();
                } catch (final Exception innerE) {
                    Log.e("Could not cancel task", innerE);
                }
                
                task = null;
                
                endUpdate();
                
                return false;
            }
            
            // Completion and endUpdate happen later, outside this method.
            return true;
        }
    }
    
    /**
     * Does nothing if no task was created or the last start failed.
     */
    public final void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
    
    /**
     * Null is rejected, and registration is delegated to SafeListenerCollection.
     */
    public final void registerListener(final Listener listener) {
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        
        listeners.add(listener);
    }
    
    public final void unregisterListener(final Listener listener) {
        if (listener == null) {
            throw new NullPointerException("listener cannot be null");
        }
        
        listeners.remove(listener);
    }
    
}
