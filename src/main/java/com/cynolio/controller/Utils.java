/*
 * Checks the device maker from Build.MANUFACTURER, ignoring case.
 */
package com.cynolio.controller;

import android.net.Uri;
import android.os.Build;

public class Utils {

	public static boolean isSamsung() {
		return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
	}

	public static boolean isHTC() {
		return "htc".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The device maker, encoded for use in a URL query.
	 */
	public static String getBrandName() {
		// For example, a space in the maker name becomes %20.
		return Uri.encode(Build.MANUFACTURER);
	}
}
