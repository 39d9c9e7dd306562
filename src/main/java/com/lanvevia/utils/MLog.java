/*
 * Logging wrappers; e always uses one fixed tag.
 */
package com.lanvevia.utils;

import android.util.Log;

public class MLog {
	private static final String TAG = "lanvevia";

	public static void e(String msg) {
		// String.valueOf logs a null message as the text null.
		Log.e(TAG, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}
}
