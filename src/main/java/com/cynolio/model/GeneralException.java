/*
 * Network and parse failures, told apart by a type code.
 */
package com.cynolio.model;

/**
 * The type is kept in a static field, so the last exception created decides it.
 */
public class GeneralException extends Exception {

	public static final int INTERNET_EX = 1;
	public static final int PARSE_EX = 2;

	public static int exceptionType;

	public GeneralException(int type) {
		// Each construction overwrites the shared type, so read it right after catching.
		exceptionType = type;
	}

	public static int getExceptionType() {
		return exceptionType;
	}
}
