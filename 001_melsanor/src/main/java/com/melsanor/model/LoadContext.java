package com.melsanor.model;

import com.melsanor.util.Interruptable;
import com.melsanor.view.RenderTarget;

/**
 * The load state of a <code>Page</code>, created by its <code>Loader</code>,
 * together with the view host that paints it.
 */
public interface LoadContext 
{

	/**
	 * Cancels any previous painting done by this model.
	 */
	void cancel(); 
	
	/**
	 * Starts this model.
	 * @param master the object to start for
	 * @param interruptable the state checked while running
	 * @param upToDate the up-to-date flag
	 */
	void start(Object master, Interruptable interruptable, boolean upToDate);
	
	
	/**
	 * Gets the page for which this model holds load data.
	 */
	Page getPage();
	
	/**
	 * Returns the loader for this model.
	 */
	Loader getLoader();
	
	
	/**
	 * Returns the view host that paints this model instance.
	 */
	RenderTarget getViewHost();

	
	/**
	 * Suspends the model.
	 */
	void suspend();

	/**
	 * Resumes the model.
	 */
	void resume();
	
	/**
	 * Interrupts the model.
	 */
	void interrupt();
}
