package com.telnolin.android.internal.privacycontrol;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * initialize must run before any method here except getAllSystemPermissions, because the client is
 * null until then.
 */
public final class WeightsManager {

	/*--- Attributes ----------------------------------------------------*/

	private static WeightsDatabaseClient databaseClient = null;

	/*--- Private -------------------------------------------------------*/

	private WeightsManager() {}

	/*--- Initialize ----------------------------------------------------*/

	/**
	 * Initializes the database.
	 * @param context The Android context
	 */
	public static void initialize(Context context) {
		assert context != null : "context cannot be null"; //$NON-NLS-0$
		// A second call replaces the client and drops its cached permission map. The
		// WeightsDatabase instance underneath stays the same.
		databaseClient = new WeightsDatabaseClient(context);
	}

	/*--- Permissions ---------------------------------------------------*/
	
	/**
	 * Gets the weight of each permission stored in the database.
	 * 
	 * @return a map with:
	 *   - key   = permission name
	 *   - value = weight
	 */
	public static Map<String, Double> getAllPermissions() {
		assert databaseClient != null : "database client cannot be null"; //$NON-NLS-0$
		return databaseClient.getAllPermissions();
	}

	/**
	 * Gets all available permissions of the system.
	 * 
	 * @param context The Android context
	 * @return the set of available permissions of the device
	 */
	public static Set<String> getAllSystemPermissions(Context context) {
		assert context != null : "context client cannot be null"; //$NON-NLS-0$
		// Does not need initialize. The result is cached on the first call and shared by all
		// callers.
		return AllSystemPermissions.get(context);
	}

	/*--- Database interaction ------------------------------------------*/

	/**
	 * @return Timestamp of the last dataset update from the server.
	 */
	public static long getLastUpdateTimestamp() {
		assert databaseClient != null : "database client cannot be null"; //$NON-NLS-0$
		return databaseClient.getLastUpdateTimestamp();
	}

	/**
	 * Updates the permission weights and the settings for thres_low, thres_high and timestamp. 
	 * @param permissions the updated permissions.
	 * @param threshLow the new lower threshold.
	 * @param threshHigh the new higher threshold.
	 * @param timestamp the new timestamp.
	 */
	public static void updateDatabase(List<WeightedPermission> permissions, double threshLow, double threshHigh, long timestamp) {
		assert permissions != null : "permissions cannot be null"; //$NON-NLS-0$
		assert databaseClient != null : "database client cannot be null"; //$NON-NLS-0$
		// Arguments pass through in the order low, high; swapping them swaps the safe and
		// dangerous thresholds.
		databaseClient.updateDatabase(permissions, threshLow, threshHigh, timestamp);
	}

	/**
	 * Returns the sum of all permission weights.
	 * 
	 * @return total weight
	 */
	public static double getSum() {
		// Sums the stored weights: INTERNET 5.0 plus CAMERA 1.2 gives 6.2, and an empty table
		// gives 0.
		Map<String, Double> permissions = getAllPermissions();

		double result = 0;

		for (double element : permissions.values()) {
			result += element;
		}

		return result;
	}

	/**
	 * Gets the higher threshold from the database (for the dangerous rating).
	 * @return the higher threshold.
	 */
	public static double getRatingThresholdDangerous() {
		assert databaseClient != null : "database client cannot be null"; //$NON-NLS-0$
		return databaseClient.getRatingThresholdDangerous();
	}

	/**
	 * Gets the lower threshold from the database (for the safe rating).
	 * @return the lower threshold.
	 */
	public static double getRatingThresholdSafe() {
		assert databaseClient != null : "database client cannot be null"; //$NON-NLS-0$
		return databaseClient.getRatingThresholdSafe();
	}
}
