/*
 * Writes a message to the Android log at error level under the given tag.
 */
package com.pelnenix.util;

import android.util.Log;

public class CCLogger {

	public static void error(String tag, String message) {
		// Log refuses a null message, and an exception may have none.
		Log.e(tag, String.valueOf(message));
	}
}
