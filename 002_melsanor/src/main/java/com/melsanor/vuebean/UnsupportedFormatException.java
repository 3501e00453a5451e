package com.melsanor.vuebean;

/**
 * Exception that is thrown if the current rendering
 * output format is not supported.
 */
public class UnsupportedFormatException extends Exception {
	
	/** Default constructor */
	public UnsupportedFormatException() {
		// Checked, so callers must handle or declare it.
		super();
	}

	/**
	 * Extended constructor.
	 * @param msg Message associated with the exception.
	 */
	public UnsupportedFormatException(String msg) {
		super(msg);
	}
}
