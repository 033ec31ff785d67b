/*
 * Sends log messages to a pluggable IkarusLogImplementation and prefixes each one with the class
 * and method that called into Log. Until setImplementation receives a non-null implementation,
 * every logging call is silently dropped. For messages that carry an exception, its stack trace is
 * appended after a newline.
 */
package com.telnolin.android.internal.utils;

import com.telnolin.android.utils.IkarusLogImplementation;

public final class Log {
	/**
	 * Volatile so that an implementation set on one thread is seen by the others; null turns
	 * logging off.
	 */
	private volatile static IkarusLogImplementation implementation = null;
	
	private Log() {
		
	}
	
	private static String getCallingMethodName() {
		try {
			StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
			// Index 4 points to the frame that called the public Log method, two frames above this
			// one. Adding any wrapper in between would make it name the wrong method.
			StackTraceElement recentFrame = stackTraceElements[4];			
			return recentFrame.getClassName() + "." + recentFrame.getMethodName();
		} catch (Exception ex) {
			// A stack that is too short lands here, so finding the caller's name never makes a
			// logging call throw.
			return "Unknown IKARUS class or method:\n" + android.util.Log.getStackTraceString(ex);
		}
	}
	
	public static void setImplementation(IkarusLogImplementation implementation) {
		Log.implementation = implementation;
	}
	
	/**
	 * Use for warnings caused by an exception
	 */
	public static void w(String message, Exception ex) {
		assert message != null;
		assert ex != null;
		
		// Read once into a local so that a concurrent setImplementation(null) between the check
		// and the call cannot cause a NullPointerException.
		IkarusLogImplementation logger = implementation;
		if (logger != null) {
			logger.w(getCallingMethodName() + ": " + message + "\n" + android.util.Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * Use for critical log entries caused by an exception
	 */
	public static void e(String message, Exception ex) {
		assert message != null;
		assert ex != null;
		
		IkarusLogImplementation logger = implementation;
		if (logger != null) {
			logger.e(getCallingMethodName() + ": " + message + "\n" + android.util.Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * Use for non-critical log entries
	 */
	public static void i(String message) {
		assert message != null;
		
		IkarusLogImplementation logger = implementation;
		if (logger != null) {
			logger.i(getCallingMethodName() + ": " + message);
		}
	}
	
	/**
	 * Use for warnings without an exception
	 */
	public static void w(String message) {
		assert message != null;
		
		IkarusLogImplementation logger = implementation;
		if (logger != null) {
			logger.w(getCallingMethodName() + ": " + message);
		}
	}
	
	/**
	 * Use for critical log entries without an exception
	 */
	public static void e(String message) {
		assert message != null;
		
		IkarusLogImplementation logger = implementation;
		if (logger != null) {
			logger.e(getCallingMethodName() + ": " + message);
		}
	}
	
	/**
	 * Use for debug log entries
	 */
	public static void d(String message) {
		assert message != null;
		
		IkarusLogImplementation logger = implementation;
		if (logger != null) {
			logger.d(getCallingMethodName() + ": " + message);
		}
	}
}
