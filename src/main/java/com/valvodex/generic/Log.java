/*
 * Wraps android.util.Log so the shared code logs at each level under one tag, formatting with
 * Locale.ROOT only when arguments are given; ex logs a throwable's text with its stack trace.
 */
package com.valvodex.generic;

import java.util.Locale;

/**
 * Logging of the shared code: a format string with its arguments, under one tag.
 */
public class Log {

	private static final String TAG = "Gen";

	private static String format(String format, Object... args) {
		// With no arguments the text goes out unformatted, so a plain message containing '%'
		// cannot make String.format throw.
		return (args.length == 0) ? format : String.format(Locale.ROOT, format, args);
	}

	public static void d(String format, Object... args) {
		android.util.Log.d(TAG, format(format, args));
	}

	public static void i(String format, Object... args) {
		android.util.Log.i(TAG, format(format, args));
	}

	public static void w(String format, Object... args) {
		android.util.Log.w(TAG, format(format, args));
	}

	public static void e(String format, Object... args) {
		android.util.Log.e(TAG, format(format, args));
	}

	public static void ex(Throwable e) {
		android.util.Log.e(TAG, e.toString(), e);
	}
}
