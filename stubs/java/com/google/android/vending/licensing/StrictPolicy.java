// Stand-in for the licence-check library's strict policy (outside code that can't be had here):
// access is allowed only on a licensed answer, and the stand-in server never gives one.
package com.google.android.vending.licensing;

/**
 * Empty, unlike the library's.
 */
public class StrictPolicy implements Policy {
}
