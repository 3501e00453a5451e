package com.melsanor.gui;

import java.lang.reflect.InvocationTargetException;

/**
 * Access to the event thread of the toolkit.
 */
public interface CUtilities
{
	void invokeLater(Runnable runnable);

	/**
	 * Blocks until the runnable ends; must not be called on the event thread itself.
	 */
	void invokeAndWait(Runnable runnable) throws InterruptedException, InvocationTargetException;

	boolean isEventDispatchThread();
}
