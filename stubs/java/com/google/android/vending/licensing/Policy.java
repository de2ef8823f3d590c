// Stand-in for the licence-check library's policy type (outside code that can't be had here): only
// the answer code the stand-in licence server gives.
package com.google.android.vending.licensing;

/**
 * Lacks LICENSED, RETRY and the methods.
 */
public interface Policy {

	/**
	 * The licence server's answer for an app that is not licensed to this user.
	 */
	int NOT_LICENSED = 0x0231;
}
