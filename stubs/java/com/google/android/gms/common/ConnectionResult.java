// Stand-in for the sign-in library's connection result (outside code that can't be had here): a
// failed sign-in here has no resolution, because there is no sign-in screen to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

	private final String reason;

	public ConnectionResult(String reason) {
		this.reason = reason;
	}

	public boolean hasResolution() {
		// Fixed false; the library's is true when a resolution intent exists.
		return false;
	}

	/**
	 * There is nothing to start, so this throws; the caller then tries to connect again.
	 */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		throw new IntentSender.SendIntentException(reason);
	}
}
