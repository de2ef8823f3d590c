// Stand-in for the microphone (a device; under Robolectric MediaRecorder.getMaxAmplitude() is always 0): a
// Robolectric shadow of MediaRecorder, on top of Robolectric's own, whose getMaxAmplitude() gives the level a run
// sets with setMaxAmplitude while recording. As on a phone, start() fails while the microphone is busy (setBusy)
// and stop() fails unless recording.
package com.cynolio.stubs;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder {

	private static volatile int maxAmplitude;
	private static volatile boolean busy;

	/**
	 * The sound level the microphone hears from now on, 0 to 32767 as on a phone.
	 */
	public static void setMaxAmplitude(int level) {
		maxAmplitude = level;
	}

	/**
	 * While set, start() fails, as when another app holds the microphone.
	 */
	public static void setBusy(boolean held) {
		busy = held;
	}

	@Implementation
	protected void start() {
		if (busy)
			throw new IllegalStateException("microphone busy");
		super.start();
	}

	@Implementation
	protected void stop() {
		if (getState() != STATE_RECORDING)
			throw new IllegalStateException("not recording");
		super.stop();
	}

	@Implementation
	protected int getMaxAmplitude() {
		// Same level on every call; a phone reports the peak since the previous call, and its
		// first call gives 0.
		return getState() == STATE_RECORDING ? maxAmplitude : 0;
	}
}
