package com.melsanor.vueaction;

/**
 * Implements a task to display a plain text markup message to the user.
 */
class MarkupMessageTask implements Runnable
{
	/**
	 * Default constructor.
	 */
	MarkupMessageTask(final VueActionFileMarkup markup, 
		final String theMessage)
	{
		this.markup = markup;
		message = theMessage;
	}

	/**
	 * Shows the message.
	 */
	public void run()
	{
		// The message is fixed at construction, so each run shows the same text.
		markup.showPlainMessage(message);
	}

	/** The parent markup action*/
	private final VueActionFileMarkup markup;
	
	/** The text message to be displayed*/
	private final String message;
}
