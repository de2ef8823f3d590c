// Stand-in for the IR blaster (a device; under Robolectric ConsumerIrManager has no service behind
// it): a Robolectric shadow that prints every transmission and keeps it in a list tests can read.
package com.cynolio.stubs;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {

	private static final List<Transmission> transmissions = Collections.synchronizedList(new ArrayList<Transmission>());

	/**
	 * One transmit call: carrier frequency in Hz and the on/off durations in microseconds.
	 */
	public static class Transmission {
		public final int carrierFrequency;
		public final int[] pattern;

		Transmission(int carrierFrequency, int[] pattern) {
			this.carrierFrequency = carrierFrequency;
			this.pattern = pattern;
		}
	}

	/**
	 * Every transmission so far, oldest first. It outlives a test; tests clear it themselves.
	 */
	public static List<Transmission> transmissions() {
		return transmissions;
	}

	/**
	 * The real constructor looks up the system IR service, which does not exist here.
	 */
	@Implementation
	protected void __constructor__(Context context) {
	}

	@Implementation
	protected boolean hasIrEmitter() {
		// Fixed true; the real manager reports whether the device has an emitter.
		return true;
	}

	@Implementation
	protected void transmit(int carrierFrequency, int[] pattern) {
		System.out.println("IR " + carrierFrequency + " Hz: " + pattern.length + " values");
		// Only records a copy; nothing is emitted as on a phone.
		transmissions.add(new Transmission(carrierFrequency, pattern.clone()));
	}
}
