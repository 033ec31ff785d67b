package com.telnolin.android.internal.utils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A collection of listeners of a certain type, providing safe iteration. Registering and de-registering listeners is safe even thread-wise.
 * 
 * All listeners that were in the collection at the point of {@link #iterate(ListenerTask) iterate} being called will be reached during iteration.
 */
public final class SafeListenerCollection<Listener> {
	/**
	 * A task to be performed on a listener in iterate
	 */
	public static abstract class ListenerTask<Listener> {
		private void run(Listener listener) {
			assert listener != null: "listener cannot be null";
			doRun(listener);
		}

		protected abstract void doRun(Listener listener);
	}
	
	/**
	 * LinkedHashSet keeps registration order for iteration and ignores duplicate adds. All access
	 * is synchronized on this set.
	 */
	private final Set<Listener> listeners = new LinkedHashSet<Listener>();
	
	private SafeListenerCollection() {
		
	}
	
	/**
	 * @return The class name of the class that called this class
	 */
	private static String getCallingClassName() {
		final String fallback = "<unknown class>";
		
		try {
			final StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Frame 4 depends on the exact call depth. The fallback is returned if the index is
			// out of range or the class cannot be loaded.
			final StackTraceElement recentFrame = stackTraceElements[4];		
			
			return (Class.forName(recentFrame.getClassName())).getSimpleName();
		} catch (Exception ex) {
			Log.e("Cannot retrieve caller class name", ex);
			return fallback;
		}
	}
	
	/**
	 * @return The class name of the given listener
	 */
	private String getArgumentClassName(Listener argument) {
		final String fallback = "<unknown class>";
		
		try {
			final Class<?> clazz = argument.getClass();
			
			if (!clazz.isAnonymousClass()) {
				return clazz.getSimpleName();
			} else {
				// Anonymous classes have no usable simple name, so the enclosing class identifies
				// the listener in logs.
				final Class<?> enclosingClass = clazz.getEnclosingClass();
				
				assert enclosingClass != null;
				return "anonymous class enclosed by " + enclosingClass.getSimpleName();
			}
		} catch (Exception ex) {
			Log.e("Cannot retrieve argument class name", ex);
			return fallback;
		}
	}
	
	/**
	 * Creates and returns a new instance of this class.
	 */
	public static <Listener> SafeListenerCollection<Listener> newInstance() {
		return new SafeListenerCollection<Listener>();
	}
	
	/**
	 * @param listener The listener to add. Must not be null.
	 */
	public void add(Listener listener) {
		assert listener != null: "listener cannot be null";
		
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * @param listener The listener to remove. Must not be null.
	 */
	public void remove(Listener listener) {
		assert listener != null: "listener cannot be null";
		
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	/**
	 * Invokes a task on each listener. Any changes to added or removed listeners during iteration will not have an effect until after it ends. 
	 * The listeners are processed one after another; an exception thrown by a task is logged and iteration continues.
	 * @param listenerTask The task to perform on each listener. Must not be null.
	 */
	public void iterate(ListenerTask<Listener> listenerTask) {
		assert listenerTask != null;
		
		final Set<Listener> listenersCopy;
		
		synchronized (listeners) {
			// The snapshot is taken under the lock so tasks run without holding it. Listeners can
			// add or remove themselves without deadlock or ConcurrentModificationException, but a
			// listener removed meanwhile still gets this pass.
			listenersCopy = new LinkedHashSet<Listener>(listeners);
		}
		
		for (Listener listener: listenersCopy) {
			try {
				listenerTask.run(listener);
			} catch (Exception ex) {
				Log.e("Listener " + getArgumentClassName(listener) + " failed", ex);
			}
		}

	}
}
