// Stand-in for the licence-check library (outside code that can't be had here): there is no licence
// server here, and the check always refuses, so the licence check stays in force.
package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

public class LicenseChecker {

	private final String packageName;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
		this.packageName = context.getPackageName();
	}

	/**
	 * Answers at once with dontAllow(Policy.NOT_LICENSED).
	 */
	public void checkAccess(LicenseCheckerCallback callback) {
		Log.d("LicenseChecker", "not licensed: " + packageName);
		// Ignores policy and key; the library asks Google Play, then the policy decides.
		callback.dontAllow(Policy.NOT_LICENSED);
	}

	/**
	 * Nothing is bound to a licence service, so there is nothing to release.
	 */
	public void onDestroy() {
	}
}
