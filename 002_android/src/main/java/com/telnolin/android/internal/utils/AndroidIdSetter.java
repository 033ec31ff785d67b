package com.telnolin.android.internal.utils;

public class AndroidIdSetter {
	private AndroidIdSetter() {
		
	}
	
	private static native boolean setAndroidIdImpl(String androidId); 
	
	/**
	 * Passes the device's Android ID to the native library. 
	 */
	public static void set(String androidId) {
		assert androidId != null;		
		// The boolean returned by the native call is discarded, so callers get no status.
		setAndroidIdImpl(androidId);
	}	
}
