package com.melsanor.vueaction;

/**
 * An empty placeholder class with no members.
 */
class EmptyHolder
{
	/**
	 * Empty constructor.
	 */
	EmptyHolder()
	{
	}
}
