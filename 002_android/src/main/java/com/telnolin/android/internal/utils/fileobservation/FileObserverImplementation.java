/*
 * Subclasses receive file events from FileObservation through execute, which logs the class name,
 * event and full path before delegating to doExecute.
 */
package com.telnolin.android.internal.utils.fileobservation;

import com.telnolin.android.internal.utils.Log;

/**
 * <p>Base class for classes that concretely interpret file observations.</p>
 * 
 */
public abstract class FileObserverImplementation {
  
  final void execute(final int event, final String fullPath) {
    assert fullPath != null : "full path cannot be null";
    
    Log.i(this.getClass().getSimpleName() + " processing event " + event + " for " + fullPath);
    
    doExecute(event, fullPath);
  }
  
  protected abstract void doExecute(final int event, final String fullPath);
}
