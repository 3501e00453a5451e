package com.melsanor.vuelink.propsaction.arguments;

/** Captures general arguments passed to action implementations. */
public interface DMSArgument {
	/** Returns the argument's name. */
	public String getName();

	/** Returns the argument type. */
	public String getType();

	/** Returns the size of the argument you get back when you get at its content. */
	public int getSize();

	/**
	 * Returns the content of this argument. In the case of file-based arguments, a file handle may be returned for the temporary
	 * local copy of that file.
	 */
	public Object get();
}
