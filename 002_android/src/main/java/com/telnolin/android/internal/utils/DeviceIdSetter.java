package com.telnolin.android.internal.utils;

public class DeviceIdSetter {
	private DeviceIdSetter() {
		
	}
	
	private static native boolean setUniqueDeviceIdImpl(String uniqueDeviceId); 
	
	/**
	 * Passes the unique device id to the native library. 
	 */
	public static void set(String uniqueDeviceId) {
		assert uniqueDeviceId != null;		
		// The boolean returned by the native call is discarded, so callers get no status.
		setUniqueDeviceIdImpl(uniqueDeviceId);
	}	
}
