/*
 * Wraps android.util.Log with a fixed default tag or a given tag; String.valueOf turns a null
 * message into "null".
 */
package com.talvifen.library.util;

/**
 * 日志输出
 */
public class Log {
	private static final String TAG = "Ebei";

	public static void v(String msg) {
		android.util.Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		android.util.Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		android.util.Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void i(Class<?> cls, String msg) {
		// Uses the class's simple name as the tag.
		android.util.Log.i(cls.getSimpleName(), String.valueOf(msg));
	}

	public static void e(String msg) {
		android.util.Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}
}
