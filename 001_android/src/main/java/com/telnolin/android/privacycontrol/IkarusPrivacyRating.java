package com.telnolin.android.privacycontrol;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dexprotector.annotations.ClassEncryption;
import com.telnolin.android.internal.privacycontrol.WeightsManager;
import com.telnolin.android.internal.utils.Log;

import java.util.Map;
import java.util.SortedSet;

/**
 * The {@code IkarusPrivacyRating} class can be used in order to calculate
 * a single installed software application's 'privacy rating'.
 * Internally it factors in the permissions which a given app has (permissions are some basic
 * capabilities which Android gives applications, like "retrieving the phone's contacts"),
 * summing up the weight of each known permission.
 * 
 * <p>Warning:<br>
 * The ratings returned by this class are only as good as the (internal) Privacy Control dataset which is currently
 * stored in local storage. The dataset can be updated using
 * {@link IkarusPrivacyControlUpdater#start(Context, String, Object, int, android.os.Handler)}.
 * </p>
 */
@ClassEncryption
public final class IkarusPrivacyRating implements Comparable<IkarusPrivacyRating> {
	
	private final double rating;
	private final String packageName;
	private final String appName;
	
	/**
	 * Sums the weights of the app's permissions, matched by last name segment, and divides by
	 * WeightsManager.getSum(). For example, weights 0.2 and 0.3 with a total of 2.0 give 0.25.
	 * Permissions without a weight add nothing.
	 */
	private static double rate(Context context, String packageName) throws PackageManager.NameNotFoundException {
		Map<String, Double> weights = WeightsManager.getAllPermissions();
		double sumThisApp = 0.0;
		SortedSet<String> permissions = IkarusAppPermissionRetriever.retrieveAppPermissions(context, packageName);
		for (String permission : permissions) {
			// use the last part of the permission name (e.g. GET_TASKS)
			String[] tokens = permission.split("\\.");
			if (tokens.length == 0) {
				Log.w("Illegal permission name " + permission);
				continue;
			}
			String lastPart = tokens[tokens.length-1];
			Double weight = weights.get(lastPart);
			if (weight != null) {
				sumThisApp += weight;
			}
		}
		// A total of 0.0 makes the result NaN or infinite rather than throwing.
		return sumThisApp / WeightsManager.getSum();
	}
	
	/**
	 * Creates an {@code IkarusPrivacyRating} object given a context object and the
	 * package name of an app installed on the current Android device.
	 * 
	 * @param	context			Standard Android {@link Context}
	 * @param	appPackageName	The package name of the application to be rated (e.g. "com.google.android.gm" for the standard
	 * 							Google E-Mail app)
	 * @throws PackageManager.NameNotFoundException if the package is not installed
	 */
	public IkarusPrivacyRating(Context context, String appPackageName) throws PackageManager.NameNotFoundException {
		if (context == null)
			throw new NullPointerException("context is null");
		if (appPackageName == null)
			throw new NullPointerException("appPackageName cannot be null");

		// Store (localized) app name
		PackageManager packageManager = context.getPackageManager();
		// The label lookup throws NameNotFoundException for an unknown package before any rating
		// work is done.
		this.appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA));
		
		// Store package name
		this.packageName = appPackageName;
		
		// Calculate normalized rating
		this.rating = rate(context, this.packageName);
	}

	/**
	 * Returns a normalized rating as a value between 0 and 1 inclusive.
	 * Low values denote an app requesting few and/or unobtrusive permissions.
	 * Note that due to the statistical nature of this rating no implication as to malicious content can be made simply via the rating alone.
	 */
	public double getNormalized() {
		return this.rating;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Orders by normalized rating only. A null argument returns -1.
	 */
	@Override
	public int compareTo(IkarusPrivacyRating another) {
		if (another == null) {
			return -1;
		}
		return Double.compare(this.getNormalized(), another.getNormalized());
	}

	/**
	 * Equal ratings are of the same app with the same rating, as hashCode assumes; compareTo orders
	 * by the rating only.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof IkarusPrivacyRating)) {
			return false;
		}
		IkarusPrivacyRating other = (IkarusPrivacyRating) o;
		return 0 == this.compareTo(other) && packageName.equals(other.packageName) && appName.equals(other.appName);
	}

	@Override
	public int hashCode() {
		int result = 23;
		result = 37 * result + packageName.hashCode();
		result = 37 * result + appName.hashCode();
		// Folds the rating's 64-bit pattern into 32 bits, the same way Double.hashCode does.
		long bits = Double.doubleToLongBits(rating);
		result = 37 * result + (int)(bits ^ (bits >>> 32));
		return result;
	}
}
