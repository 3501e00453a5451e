/*
 * A Runnable that calls destroy on its FilteredEventBroadcaster owner when run.
 */
package com.melsanor.vueframe;

class DestroyTask implements Runnable
{
	private final FilteredEventBroadcaster owner;

	DestroyTask(final FilteredEventBroadcaster owner)
	{
		super();
		this.owner = owner;
	}

	public void run()
	{
		this.owner.destroy();
	}
}
