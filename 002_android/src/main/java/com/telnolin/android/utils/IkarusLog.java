/*
 * Provides a default logging implementation that writes to Android's Log under the tag "IKARUS".
 * It also lets callers replace the implementation used by the internal Log class through
 * setImplementation.
 */
package com.telnolin.android.utils;

import android.util.Log;

public final class IkarusLog {
    
    private IkarusLog() {
    }
    
    /**
     * Sends each level to the matching android.util.Log call with a fixed tag.
     */
    public static final IkarusLogImplementation DEFAULT_IMPLEMENTATION =
            new IkarusLogImplementation() {
        
        private static final String TAG = "IKARUS";
        
        @Override
        public void i(final String s) {
            Log.i(TAG, s);
        }
        
        @Override
        public void w(final String s) {
            Log.w(TAG, s);
        }
        
        @Override
        public void e(final String s) {
            Log.e(TAG, s);
        }
        
        @Override
        public void d(final String s) {
            Log.d(TAG, s);
        }
        
    };
    
    /**
     * Passes the implementation straight to the internal Log class.
     */
    public static void setImplementation(
            final IkarusLogImplementation implementation) {
        com.telnolin.android.internal.utils.Log.setImplementation(implementation);
    }
    
}
