package com.telnolin.android.internal.utils;

import android.os.Handler;

/**
 * An implementation of android.os.AsyncTask whose callbacks run on a thread provided by the caller.
 * 
 * doInBackground runs on a thread of its own; like AsyncTask, the callbacks are then transferred 
 * back to the thread provided in the constructor.
 * Unlike android.os.AsyncTask, the callbacks do not run on the main thread unless its handler is given in the constructor.
 * 
 * Note that all of the callbacks will be run on the thread provided in the constructor.
 */
public abstract class IkarusAsyncTask<Params, Progress, Result> {
	/**
	 * Read and written only under the instance lock via cancel and isCancelled, so the worker and
	 * handler threads see the same value.
	 */
	private boolean isCancelled = false;
	private final Handler handler;
	
	public final synchronized void cancel() {
		isCancelled = true;
	}
	
	protected final synchronized boolean isCancelled() {
		return isCancelled;
	}
	
	/**
	 * As AsyncTask.
	 * @param values The values to be supplied to onProgressUpdate
	 */
	protected final void publishProgress(final Progress... values) {
		handler.post(
				new Runnable() {
					@Override
					public void run() {
						// Checked when the posted runnable runs, not when it is posted, so
						// progress queued before cancel is dropped.
						if (!isCancelled()) {
							onProgressUpdate(values);
						}
					}
				}	
		);
	}
	
	/**
	 * As AsyncTask, run on the thread provided in the constructor.
	 */
	protected void onPreExecute() {
		
	}
	
	/**
	 * As AsyncTask, run on the thread provided in the constructor.
	 */
	protected void onCancelled(Result result) {
		
	}
	
	/**
	 * As AsyncTask, run on the thread provided in the constructor.
	 */
	protected void onProgressUpdate(Progress... values) {
		
	}
	
	/**
	 * As AsyncTask, run on the thread provided in the constructor.
	 */
	protected void onPostExecute(Result result) {
		
	}
	
	/**
	 * As AsyncTask, run on a private thread managed by this class.
	 */
	protected abstract Result doInBackground(Params... params);
	
	/**
	 * @param handler The handler for the thread all callbacks will run on. Cannot be null. Note that they may not be run synchronously - if that thread e.g. puts several invocations of 
	 * {@link IkarusAsyncTask#publishProgress(Object[]) publishProgress} calls into its message queue, they may not be run synchronously when accessing shared variables after publishProgress.
	 */
	public IkarusAsyncTask(Handler handler) {
		assert handler != null: "handler cannot be null";
		
		this.handler = handler;
	}
	
	/**
	 * Starts the asynchronous execution of the task.
	 */
	public final void execute(final Params... params) {
		// Posted before the worker starts, but the two run on different threads, so doInBackground
		// may begin before onPreExecute has run.
		handler.post(
				new Runnable() {					
					@Override
					public void run() {
						onPreExecute();
					}
				}
		);
		
		new Thread() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				
				handler.post(
						new Runnable() {
							@Override
							public void run() {
								// Cancellation only sets a flag. doInBackground always runs to
								// completion unless it polls isCancelled, and the outcome is
								// decided here on the handler thread.
								if (!isCancelled()) {
									onPostExecute(result);
								} else {
									onCancelled(result);
								}
							}
						}
				);
			}
		}.start();
	}
}
