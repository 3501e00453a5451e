/*
 * Defers broadcasting a VueModelEvent; when run, it hands the event and its owner to
 * FilteredEventBroadcaster.broadcastNow.
 */
package com.melsanor.vueframe;

import com.melsanor.vuebean.event.VueModelEvent;

class VueModelEventTask implements Runnable
{
	private final VueModelEvent event;
	private final FilteredEventBroadcaster owner;

	VueModelEventTask(final FilteredEventBroadcaster owner, final VueModelEvent e)
	{
		super();
		this.owner = owner;
		this.event = e;
	}

	public void run()
	{
		FilteredEventBroadcaster.broadcastNow(this.owner, this.event);
	}
}
