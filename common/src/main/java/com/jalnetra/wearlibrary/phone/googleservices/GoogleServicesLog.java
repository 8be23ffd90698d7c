/*
 * Thin wrappers that send error and debug messages, with optional exception stack traces, to the
 * Android log under one shared tag.
 */
package com.jalnetra.wearlibrary.phone.googleservices;

import android.util.Log;

import org.json.JSONException;

public class GoogleServicesLog {
	private static final String TAG = "A4GS";

	public static void e(String message) {
		Log.e(TAG, message);
	}

	public static void e(Exception e) {
		Log.e(TAG, "Exception", e);
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void e(String message, JSONException e) {
		Log.e(TAG, message, e);		
	}
}
