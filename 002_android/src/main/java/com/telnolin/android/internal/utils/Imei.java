package com.telnolin.android.internal.utils;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.dexprotector.annotations.StringEncryption;
import com.telnolin.android.utils.ManifestRequirementsNotMetException;

public final class Imei {
	@StringEncryption
	private final static String PSEUDO_DEVICE_ID = "000000000000000";
	
	private Imei() {
		
	}
	
	/**
	 * @param context (required)
	 * @return The device id of this Android device (whatever is used as its unique id, 
	 * e.g. the IMEI). Returns a pseudo device id if uncertain. Note: Requires the 
	 * android.permission.READ_PHONE_STATE permission.
	 * @throws ManifestRequirementsNotMetException if the {@link android.Manifest.permission#READ_PHONE_STATE READ_PHONE_STATE} permission is missing
	 */
	public static String get(Context context) throws ManifestRequirementsNotMetException {
		assert context != null: "context cannot be null";
		
		// Checked before touching TelephonyManager, so a missing permission surfaces as the
		// declared exception instead of being swallowed by the catch below.
		if (!IkarusPermissionChecker.hasOwnAppPermission(context, Manifest.permission.READ_PHONE_STATE)) {
			throw new ManifestRequirementsNotMetException(Manifest.permission.READ_PHONE_STATE);
		}
		
		String imei;
		
		try {
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephonyManager.getDeviceId();
			
			Log.i("Telephony manager reporting device id " + imei);
			// getDeviceId can return null, for example on devices without telephony. The pseudo id
			// replaces it, so this method never returns null.
			imei = (imei != null) ? imei : PSEUDO_DEVICE_ID;
		} catch (Exception ex) {
			Log.e("Could not retrieve id", ex);
			// Any failure also yields the pseudo id; callers tell it apart with isPseudoDeviceId.
			imei = PSEUDO_DEVICE_ID;
		}		

		return imei;
	}
	
	public static boolean isPseudoDeviceId(String imei) {
		assert imei != null;
		
		return imei.equals(PSEUDO_DEVICE_ID);
	}
}
