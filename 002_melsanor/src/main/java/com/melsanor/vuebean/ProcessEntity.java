/*
 * Single-method contract for objects that take a VueModelEvent and return a boolean.
 */
package com.melsanor.vuebean;

import com.melsanor.vuebean.event.VueModelEvent;

public interface ProcessEntity 
{
	public boolean processEvent(VueModelEvent event);
}
