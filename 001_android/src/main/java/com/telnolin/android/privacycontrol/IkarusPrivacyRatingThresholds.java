package com.telnolin.android.privacycontrol;

import android.content.Context;

import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.Log;

/**
 * Getters for retrieving threshold ratings
 */
public final class IkarusPrivacyRatingThresholds {

	private IkarusPrivacyRatingThresholds() {
		// not to be instantiated
	}

	/**
	 * Checks if the given value is within the valid range [0.0, 1.0]
	 * and logs a warning otherwise.
	 * 
	 * @param threshold value to check
	 */
	private static void checkThreshold(double threshold) {
		// Only logs. The value is never clamped and is returned as read.
		if (threshold < 0.0) {
			Log.w(threshold + " < 0.0");
		} else if (threshold > 1.0) {
			Log.w(threshold + " > 1.0");
		}
	}

	/**
	 * Returns the lowest overall rating that should be considered 'dangerous'.
	 * 
	 * <p>Note:<br>
	 * This method may have to access local storage in order to retrieve the data
	 * required for this rating. It may hence take a non-negligible amount of
	 * time to execute.
	 * Consider executing this method on a background thread if execution time
	 * is a problem.</p>
	 * 
	 * @return Value between zero and one. The greater the value, the more
	 *         "dangerous" the rating is
	 */
	public static double getDangerous() {
		// Out-of-range values, and a dangerous threshold below the safe one, are logged but still
		// returned unchanged.
		double threshold = WeightsManager.getRatingThresholdDangerous();
		checkThreshold(threshold);
		if (threshold < WeightsManager.getRatingThresholdSafe()) {
			Log.w(threshold + " < threshold for safe ratings");	
		}
		return threshold;
	}

	/**
	 * Returns the lowest overall rating that should be considered 'dangerous'
	 *
	 * <p>Note:<br>
	 * The "context" parameter is ignored.</p>
	 *
	 * @param context Standard Android {@link Context}
	 * @return Value between zero and one. The greater the value, the more
	 *         "dangerous" the rating is
	 */
	public static double getDangerous(Context context) {
		// The context is unused; this just delegates.
		return IkarusPrivacyRatingThresholds.getDangerous();
	}

	/**
	 * Returns the overall rating below which ratings should be considered 'safe'.
	 * 
	 * <p>Note:<br>
	 * This method may have to access local storage in order to retrieve the data
	 * required for this rating. It may hence take a non-negligible amount of time to
	 * execute.
	 * Consider executing this method on a background thread if execution time
	 * is a problem.</p>
	 * 
	 * @return Value between zero and one. The lesser the value, the more
	 *         "safe" the rating is
	 */
	public static double getSafe() {
		// Unlike getDangerous, the [0.0, 1.0] range is not checked here. Only the ordering against
		// the dangerous threshold is logged.
		double threshold = WeightsManager.getRatingThresholdSafe();
		if (threshold > WeightsManager.getRatingThresholdDangerous()) {
			Log.w(threshold + " > threshold for dangerous ratings");
		}
		return threshold;
	}

	/**
	 * Returns the overall rating below which ratings should be considered 'safe'
	 *
	 * <p>Note:<br>
	 * The context parameter is ignored.</p>
	 *
	 * @param context Standard Android {@link Context}
	 * @return Value between zero and one. The lesser the value, the more
	 *         "safe" the rating is
	 */
	public static double getSafe(Context context) {
		return IkarusPrivacyRatingThresholds.getSafe();
	}

}
