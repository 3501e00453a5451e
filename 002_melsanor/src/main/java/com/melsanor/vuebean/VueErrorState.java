package com.melsanor.vuebean;

import java.util.Vector;

/**
 * Class to encapsulate error related information for VueBean beans.
 * Supports multi-level logging for internal tracking.
 */
public class VueErrorState {
	
	// Vector containing built-up error messages.
	private final Vector errors = new Vector(2);

	// Throwable created for the problem.
	private Throwable errorDetail = null;

	/**
	 * Default constructor.
	 */
	public VueErrorState() {}
	
	/**
	 * Prepends a single string message onto the error stack.
	 * @param err String message forming this element of the error logging stack.
	 */
	public void prepend(String err) {
		// Index 0 is the newest prepended message; push adds at the end.
		errors.insertElementAt(err, 0);
	}

	/**
	 * Pushes a single string message onto the error stack.
	 * @param err String message forming this element of the error logging stack.
	 */
	public void push(String err) {
		errors.addElement(err);
	}

	/**
	 * @return The number of messages forming the error logging stack.
	 */
	public int getErrorCount() {
		return errors.size();
	}

	/**
	 * Retrieve a specific error.
	 * 
	 * @param index error index.
	 * @return The selected error text, <code>null</code> if index out of range.
	 */
	public String getError(int index) {
		// Out-of-range indices return null instead of throwing.
		return index >= 0 && index < getErrorCount() ? 
			(String)errors.elementAt(index) : null;
	}
	
	/**
	 * @return An array of all the messages forming the error logging stack,
	 * <code>null</code> if none exist.
	 */
	public String[] getErrors() {
		if (getErrorCount() > 0) {
			String[] errs = new String[errors.size()];
			// The array is a fresh copy, so changing it leaves the stored messages untouched.
			errors.copyInto(errs);
			return errs;
		}
		// Callers must handle null here, not an empty array.
		return null;
	}
	
	/**
	 * Sets the detail of the error as a <code>Throwable</code> object.
	 * @param detail <a>Throwable</a> object for this error.
	 */
	public void setErrorDetail(Throwable detail) {
		errorDetail = detail;
	}

	/**
	 * @return The <code>Throwable</code> detail associated
	 * with the error as a <code>Throwable</code> object.
	 */
	public Throwable getErrorDetail() {
		return errorDetail;
	}
}
