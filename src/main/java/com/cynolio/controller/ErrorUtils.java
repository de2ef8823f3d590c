/*
 * Turns error state and popup titles into UI strings and icons, and posts log text to a remote
 * endpoint on a background thread.
 */
package com.cynolio.controller;

import android.graphics.drawable.Drawable;

import com.cynolio.ApplicationContext;
import com.cynolio.model.GeneralException;
import com.cynolio2.R;

import java.util.HashMap;

public class ErrorUtils {
	public static String retrieveMessageFromErr(GeneralException ge) {
		String msg = "";
		// The message depends on GeneralException's static exceptionType. Any type other than
		// INTERNET_EX or PARSE_EX gives an empty string.
		if (GeneralException.exceptionType == GeneralException.INTERNET_EX) {
			msg = ApplicationContext.getAppContext().getString(R.string.err_internet);
		}
		else if (GeneralException.exceptionType == GeneralException.PARSE_EX) {
			msg = ApplicationContext.getAppContext().getString(R.string.err_parse);

		}
		return msg;
	}

	public static Drawable retrievePopupIconByTitle(String title) {
		String compare = ApplicationContext.getAppContext().getString(R.string.err_title_info);
		// Only a title exactly equal to the info title string gets the info icon; every other
		// title, including an empty one, gets the warning icon.
		if (title.equals(compare))
			return ApplicationContext.getAppContext().getResources().getDrawable(R.drawable.popup_icon_info);
		else
			return ApplicationContext.getAppContext().getResources().getDrawable(R.drawable.popup_icon_warning);
	}

	public static void serverLog(final String log) {
		Thread th = new Thread() {

			@Override
			public void run() {
				// Any failure is only printed, so callers never learn whether the log was sent.
				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("log", log);
					HttpConnectionUtils.doPost(params, "http://api.remote-vendor.example/staging/ircodes/log.php");
				}
				catch (Exception e) {

					e.printStackTrace();
				}
			}
		};
		th.start();
	}
}
