// Stand-in for the phone's IR receiver (a device Android's API lacks; some phones, HTC's among them,
// have one for learning codes). A run hands it what the original remote sends with receive(signal):
// "frequency,on,off,..." with the durations in microseconds; anything else is a signal it can't read.
package com.cynolio.stubs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class IrReceiver {

	private static final LinkedBlockingQueue<String> signals = new LinkedBlockingQueue<String>();

	public static void receive(String signal) {
		signals.add(signal);
	}

	/**
	 * Waits up to timeout ms for a signal; null when none came.
	 */
	public static String learn(int timeout) throws InterruptedException {
		return signals.poll(timeout, TimeUnit.MILLISECONDS);
	}
}
