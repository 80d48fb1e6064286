/*
 * Writes error messages to the Android log under the fixed tag "SystemData".
 */
package com.obririx.sys;

import android.util.Log;

public final class Logger
{
	public static void e(String message) {
		Log.e("SystemData", message);
	}
}
