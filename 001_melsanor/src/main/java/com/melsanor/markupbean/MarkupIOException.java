package com.melsanor.markupbean;

import java.io.IOException;

/**
 * Exception that specifies if it is fatal or not.
 */
public class MarkupIOException extends IOException {

	/**
	 * Indicates whether an exception is fatal or not.
	 */
	private boolean m_isFatal = true;

	/**
	 * The serial version UID.
	 */
	static final long serialVersionUID = 6647714452828131159L;

	/**
	 * Creates a new exception made up of specified message, with the exception
	 * degree specified by the second parameter.
	 * 
	 * @param message
	 *            the exception message.
	 * @param isFatal
	 *            the exception degree.
	 */
	public MarkupIOException(String message, boolean isFatal) {
		// The fatal flag comes from the caller here; the field's default of true applies only
		// through the other constructor.
		super(message);
		m_isFatal = isFatal;
	}

	/**
	 * Creates a new exception made up of specified message and set it to fatal.
	 * 
	 * @param message
	 *            the exception message.
	 */
	public MarkupIOException(String message) {
		// Messages given without a degree are treated as fatal.
		this(message, true);
	}

	/**
	 * Indicates whether the exception is fatal or not.
	 * 
	 * @return <CODE>true</CODE> if exception is fatal, <CODE>false</CODE>
	 *         otherwise.
	 */
	public boolean isFatal() {
		return m_isFatal;
	}
}
