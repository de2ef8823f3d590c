/*
 * Supplies the infrared channel backed by Android's ConsumerIrManager. sendIRCode turns either
 * code form into a carrier frequency and a pattern of microsecond durations, then transmits it.
 * learnIRCode turns what the receiver caught into the cycle-counted text that sendIRCode reads
 * back. Any parse or send failure becomes an InfraredException.
 */
package com.cynolio.model;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import com.cynolio.ApplicationContext;
import com.cynolio.Logger;
import com.cynolio.stubs.IrReceiver;

public class IRFactory {

	public static IRCommunication createIRChannel() {
		return new ConsumerIrChannel();
	}

	/**
	 * Sends through the device's ConsumerIrManager, looked up on every send.
	 */
	private static class ConsumerIrChannel implements IRCommunication {

		@Override
		public void sendIRCode(String code, int repeatCount, boolean hex) throws InfraredException {
			ConsumerIrManager ir = (ConsumerIrManager) ApplicationContext.getAppContext().getSystemService(
					Context.CONSUMER_IR_SERVICE);
			if (ir == null || !ir.hasIrEmitter()) {
				throw new InfraredException(InfraredException.IRA_SYSTEM_SERVICE);
			}
			try {
				int frequency;
				String[] words;
				int first;
				int count;
				if (hex) {
					// Pronto: 0000, frequency divisor, once pairs, repeat pairs, then the pairs
					words = code.trim().split("\\s+");
					// For the example "0000 006D 0022 0002", 0x6D is 109, so 1000000 / (109 ×
					// 0.241246) gives about 38029 Hz after truncation.
					frequency = (int) (1000000 / (Integer.parseInt(words[1], 16) * 0.241246));
					first = 4;
					// In the same example, 2 × (0x22 + 0x02) gives 72 durations, read from the
					// fifth word on.
					count = 2 * (Integer.parseInt(words[2], 16) + Integer.parseInt(words[3], 16));
				} else {
					words = code.trim().split("\\s*,\\s*");
					frequency = Integer.parseInt(words[0]);
					first = 1;
					count = words.length - 1;
				}
				// Caps the count at the words actually present, so a code shorter than its header
				// claims still sends what it has.
				count = Math.min(count, words.length - first);
				int[] pattern = new int[count];
				for (int i = 0; i < count; i++) {
					long cycles = hex ? Long.parseLong(words[first + i], 16) : Long.parseLong(words[first + i]);
					// carrier cycles to microseconds
					pattern[i] = (int) (cycles * 1000000L / frequency);
				}
				Logger.d("send IR at " + frequency + " Hz, " + count + " durations, " + repeatCount + " times");
				// A repeatCount of 0 or less still sends once.
				for (int i = 0; i < Math.max(1, repeatCount); i++) {
					ir.transmit(frequency, pattern);
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				throw new InfraredException(InfraredException.IRA_SEND_FUNCTION);
			}
		}

		/**
		 * The receiver gives the frequency and the on/off durations in microseconds; they become
		 * carrier cycles, as sendIRCode reads them.
		 */
		@Override
		public String learnIRCode(int timeout) throws InfraredException {
			try {
				String signal = IrReceiver.learn(timeout);
				if (signal == null)
					return null;
				String[] words = signal.trim().split("\\s*,\\s*");
				int frequency = Integer.parseInt(words[0]);
				String code = "" + frequency;
				for (int i = 1; i < words.length; i++) {
					// Example: 9000 µs at 38000 Hz becomes round(9000 × 38000 / 1000000) = 342
					// cycles, the reverse of sendIRCode's step.
					code += "," + Math.round(Long.parseLong(words[i]) * frequency / 1000000.0);
				}
				Logger.d("learned IR at " + frequency + " Hz, " + (words.length - 1) + " durations");
				return code;
			} catch (Exception e) {
				e.printStackTrace();
				throw new InfraredException(InfraredException.IRA_SEND_FUNCTION);
			}
		}
	}
}
