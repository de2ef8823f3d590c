/*
 * Shared point for recording events, filed under the category "user" or "app".
 */
package com.cynolio.model;

import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * Sends user and app events through the analytics tracker.
 */
public class Analytics {

	private static Analytics instance;

	/**
	 * ctx is not used; the one instance is made on the first call and kept for the life of the
	 * process.
	 */
	public static Analytics get(Context ctx) {
		if (instance == null)
			instance = new Analytics();
		return instance;
	}

	public void sendUserEvent(String action, String label) {
		EasyTracker.getInstance().sendEvent("user", action, label);
	}

	public void sendAppEvent(String action, String label) {
		EasyTracker.getInstance().sendEvent("app", action, label);
	}
}
