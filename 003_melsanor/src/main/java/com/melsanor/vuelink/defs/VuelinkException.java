package com.melsanor.vuelink.defs;

/**
 * Error of a DMS action, with the return code sent back to the client.
 */
public class VuelinkException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The return code. */
	private final int m_rc;

	public VuelinkException(int rc, String msg) {
		super(msg);
		// The code is fixed here; any int, 0 included, is accepted.
		m_rc = rc;
	}

	/** Returns the return code given at construction. */
	public int getErrorCode() {
		return m_rc;
	}
}
