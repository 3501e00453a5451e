/*
 * Abstract action that runs privileged by passing through Java2Sec.doPrivileged.
 */
package com.melsanor.util;

public abstract class Java2SecAction
{
public abstract Object run();

public static final Object doPrivileged(final Java2SecAction a_action)
{
	return Java2Sec.doPrivileged(a_action);
}
}
