package com.melsanor.vuebean;

/**
 * This exception may be thrown if a user calls a VueBean method to access
 * a feature that is not supported based on the communication and current
 * mode of operation.
 */
public class UnsupportedFeatureException extends RuntimeException {

	/**
	 * Unchecked, so callers need not declare it.
	 */
	public UnsupportedFeatureException() {
		super();
	}

	public UnsupportedFeatureException(String msg) {
		super(msg);
	}
}
