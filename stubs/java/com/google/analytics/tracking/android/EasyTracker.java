// Stand-in for the analytics library (outside code that can't be had here): nothing is sent
// anywhere; every hit is kept in an in-memory log that getEvents() returns.
package com.google.analytics.tracking.android;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EasyTracker {

	private static final EasyTracker instance = new EasyTracker();
	private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return instance;
	}

	/**
	 * The logged hits in order, e.g. "start StartActivity" or "event user/click/power". Tests may clear it.
	 */
	public static List<String> getEvents() {
		return events;
	}

	public void activityStart(Activity activity) {
		events.add("start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		events.add("stop " + activity.getClass().getSimpleName());
	}

	public void sendEvent(String category, String action, String label) {
		events.add("event " + category + "/" + action + "/" + label);
	}
}
