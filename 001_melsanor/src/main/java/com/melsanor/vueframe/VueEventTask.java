/*
 * Defers broadcasting a VueEvent; when run, it hands the event and its owner to
 * FilteredEventBroadcaster.broadcastNow.
 */
package com.melsanor.vueframe;

import com.melsanor.vuebean.event.VueEvent;

class VueEventTask implements Runnable
{
	private final VueEvent event;
	private final FilteredEventBroadcaster owner;

	VueEventTask(final FilteredEventBroadcaster owner, final VueEvent e)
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
