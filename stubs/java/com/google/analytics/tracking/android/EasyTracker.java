// Stand-in for the analytics library (outside code that can't be had here): nothing is sent
// anywhere; every hit is only written to the log.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.util.Log;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(Activity activity) {
		Log.d("EasyTracker", "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName());
	}

	public void sendEvent(String category, String action, String label) {
		// Only logged; the library sends the event to Google Analytics.
		Log.d("EasyTracker", "event " + category + "/" + action + "/" + label);
	}
}
