// Stand-in for the push-service registration library (outside code that can't be had here): there
// is no push service, so a registration request is only recorded and the registration id stays empty.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {

	private static final String PREFS = "gcm";

	private GCMRegistrar() {
	}

	/**
	 * The stored registration id, or "" when the device has none.
	 */
	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registration_id", "");
	}

	/**
	 * Records the request (sender id and time) in the "gcm" preferences. No id ever comes back.
	 */
	public static void register(Context context, String senderId) {
		// Only stored; the library asks Google's service, whose id later arrives by broadcast.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		editor.putString("requested_sender_id", senderId);
		editor.putLong("requested_at", System.currentTimeMillis());
		editor.commit();
	}
}
