package com.telnolin.android.privacycontrol;

import android.content.Context;

import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.Log;

public final class IkarusPrivacyControl {
	/**
	 * The application context initially passed to {@link #initialize}, or {@code null}
	 * if not yet initialized.
	 */
	private static Context applicationContext = null;

	/**
	 * Lock object used to synchronize {@link #initialize} calls.
	 */
	private static final Object LOCK = new Object();


	/**
	 * {@code IkarusPrivacyControl} must be initialized by calling this method before any
	 * other static method may be used.
	 * 
	 * @param context A {@link Context} object, must not be {@code null}
	 */
	public static void initialize(Context context) {
		if (context == null)
			throw new NullPointerException("context cannot be null");

		// The check and the set happen under one lock, so WeightsManager.initialize runs at most
		// once. Later calls just log and return, whatever context they pass.
		synchronized (LOCK) {
			if (applicationContext != null) {
				Log.w("Multiple initialize calls, returning");
				return;
			}
			// Set before WeightsManager.initialize. If that call throws, later calls still see a
			// set context and return without retrying.
			applicationContext = context.getApplicationContext();

			WeightsManager.initialize(context);
		}
	}
}
