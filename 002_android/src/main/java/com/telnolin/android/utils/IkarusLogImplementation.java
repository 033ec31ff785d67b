/*
 * Contract with one method per log level: info, warning, error, debug.
 */
package com.telnolin.android.utils;

public interface IkarusLogImplementation {
    
    void i(String s);
    
    void w(String s);
    
    void e(String s);
    
    void d(String s);
    
}
