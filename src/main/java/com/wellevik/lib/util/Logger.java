/*
 * Static wrappers over android.util.Log that tag each line with the caller's simple class name;
 * String.valueOf turns a null message into "null". mLogLevel is a public static that the tests
 * reset, and no method here reads it.
 */
package com.wellevik.lib.util;

import android.util.Log;

/**
 * Writes to android.util.Log under the simple name of the calling class.
 */
public final class Logger {

	/**
	 * 0 by default; 2 is the verification level.
	 */
	public static int mLogLevel = 0;

	public static void d(Class<?> c, String msg) {
		Log.d(c.getSimpleName(), String.valueOf(msg));
	}

	public static void d(Class<?> c, Throwable t) {
		Log.d(c.getSimpleName(), String.valueOf(t), t);
	}

	public static void i(Class<?> c, String msg) {
		Log.i(c.getSimpleName(), String.valueOf(msg));
	}

	public static void v(Class<?> c, String msg) {
		Log.v(c.getSimpleName(), String.valueOf(msg));
	}

	public static void e(Class<?> c, String msg) {
		Log.e(c.getSimpleName(), String.valueOf(msg));
	}

	public static void e(Class<?> c, Throwable t) {
		Log.e(c.getSimpleName(), String.valueOf(t), t);
	}

	public static void e(Class<?> c, String msg, Throwable t) {
		Log.e(c.getSimpleName(), String.valueOf(msg), t);
	}
}
