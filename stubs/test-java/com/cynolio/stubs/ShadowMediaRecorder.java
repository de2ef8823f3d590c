// Stand-in for the microphone (a device; under Robolectric MediaRecorder.getMaxAmplitude() is always 0): a
// Robolectric shadow of MediaRecorder, on top of Robolectric's own, whose getMaxAmplitude() gives the level a run
// sets with setMaxAmplitude.
package com.cynolio.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {

	private static volatile int maxAmplitude;

	/**
	 * The sound level the microphone hears from now on, 0 to 32767 as on a phone.
	 */
	public static void setMaxAmplitude(int level) {
		maxAmplitude = level;
	}

	@Implementation
	protected int getMaxAmplitude() {
		return maxAmplitude;
	}
}
