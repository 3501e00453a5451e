package com.melsanor.model;

import com.melsanor.cmf.ProgressListener;

/**
 * Forwards progress changes of an <code>EnhancedCmfPage</code> to the
 * VueBean of the page's document, updating its state and broadcasting
 * the progress.
 */
class ProgressForwarder implements ProgressListener
{
	private final EnhancedCmfPage owner;
	
	/**
	 * Constructor.
	 *
	 * @param owner the parent page
	 */
	ProgressForwarder(EnhancedCmfPage owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Called when progress changes.
	 */
	public void onProgress(double progress)
	{
		// Only an exact 1.0 switches the bean back to idle; any other value marks it as
		// generating.
		if (progress == 1.0)
		{
			owner.getPage().getDocument().getVueBean().setState("CLIENT_IDLE", "STATE_GENERATING");
		}
		else
		{
			owner.getPage().getDocument().getVueBean().setState("STATE_GENERATING", "CLIENT_IDLE");
		}
		
		// broadcast the progress as a percentage
		owner.getPage().getDocument().getVueBean().notifyVueEvent(1, 9, new Integer((int)(100 * progress)));
	}
}
