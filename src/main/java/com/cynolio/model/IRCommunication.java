/*
 * Abstracts the infrared hardware, with IRFactory.createIRChannel supplying the implementation.
 * Codes from learnIRCode can go straight back into sendIRCode with hex false.
 */
package com.cynolio.model;

public interface IRCommunication {

	/**
	 * hex: code is Pronto hex ("0000 006D 0022 0002 ..."); otherwise "frequency,on,off,..." with
	 * durations in carrier cycles. The code is sent repeatCount times, at least once.
	 */
	void sendIRCode(String code, int repeatCount, boolean hex) throws InfraredException;

	/**
	 * Waits up to timeout ms for the IR receiver to catch a signal from an original remote and
	 * gives it in the "frequency,on,off,..." form (not hex); null when nothing came in time.
	 */
	String learnIRCode(int timeout) throws InfraredException;
}
