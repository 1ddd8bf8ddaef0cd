/*
 * Writes debug messages to logcat under one shared tag, with String.valueOf turning null into the
 * text null.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.util.Log;

/**
 * Log output.
 *
 */
public class L {
	static final String TAG = "lock";

	/**
	 * Output debug message.
	 * @param object
	 */
	public static void d(Object object) {

		Log.d(TAG, String.valueOf(object));
	}
}
