/*
 * Infrared failures, with the type code stored in each exception, unlike GeneralException's shared
 * one.
 */
package com.cynolio.model;

public class InfraredException extends Exception {

	// no infrared emitter on this device
	public static final int IRA_SYSTEM_SERVICE = 1;
	// the code could not be read or sent
	public static final int IRA_SEND_FUNCTION = 2;

	private int exceptionType;

	public InfraredException(int type) {
		exceptionType = type;
	}

	public int getExceptionType() {
		return exceptionType;
	}
}
