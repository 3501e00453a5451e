package com.melsanor.vuelink.context;

/**
 * The DMS integration a session works with: its configuration and the package of its action classes.
 */
public interface DMSContext {

	/** Returns the configuration value of the given name, or null if there is none. */
	public String getInitParameter(String name);

	/** Returns the package name of the integration, where GetProp&lt;Name&gt; action classes are looked up. */
	public String getPackageName();
}
