package com.melsanor.common;

/**
 * Options of the files kept for working offline: whether the password is kept with them, and
 * that password.
 */
public class OfflineFileOptions {

	private boolean includePassword = false;
	private StringBuffer password = null;

	public OfflineFileOptions() {
	}

	public boolean getIncludePassword() {
		return includePassword;
	}

	public void setIncludePassword(boolean include) {
		includePassword = include;
	}

	public StringBuffer getPassword() {
		// The buffer itself is returned, and the setter keeps the one given, so edits through
		// either change these options.
		return password;
	}

	public void setPassword(StringBuffer value) {
		password = value;
	}

	/**
	 * Copies all options of another object into this one.
	 */
	public void copy(OfflineFileOptions other) {
		includePassword = other.includePassword;
		// The buffer is copied, so later edits to the other's password do not reach this one.
		password = (other.password != null) ? new StringBuffer(other.password.toString()) : null;
	}

	/**
	 * @return true when the other object has the same options
	 */
	public boolean equal(OfflineFileOptions other) {
		if (other == null || includePassword != other.includePassword) {
			return false;
		}
		String mine = (password != null) ? password.toString() : null;
		String theirs = (other.password != null) ? other.password.toString() : null;
		// Passwords compare by content; two null passwords count as equal.
		return (mine == null) ? theirs == null : mine.equals(theirs);
	}
}
