/*
 * Runs actions inside AccessController.doPrivileged; Java2SecAction objects are adapted through
 * PrivilegedActionWrapper, and getProperty reads a system property the same way, casting the
 * result to String.
 */
package com.melsanor.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class Java2Sec
{
public static final String getProperty(final String a_name)
{
	return (String) AccessController.doPrivileged(new SystemPropertyAction(a_name));
}

public static final Object doPrivileged(final PrivilegedAction a_action)
{
	return AccessController.doPrivileged(a_action);
}

public static final Object doPrivileged(final Java2SecAction a_action)
{
	return doPrivileged(new PrivilegedActionWrapper(a_action));
}

}
