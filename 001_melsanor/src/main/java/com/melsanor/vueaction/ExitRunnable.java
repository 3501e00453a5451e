package com.melsanor.vueaction;

/**
 * Implements a task that closes the frame: it is removed from its parent
 * frame, or the applet is destroyed if there is no parent frame.
 */
class ExitRunnable implements Runnable
{
	/**
	 * Default constructor.
	 */
	ExitRunnable(final VueActionFileExit anExitAction)
	{
		exitAction = anExitAction;
	}

	/**
	 * Closes the frame.
	 */
	public void run()
	{
		// A frame with a parent is detached from it. Only a frame without a parent destroys the
		// applet.
		if (exitAction.getFrame().getParentFrame() != null)
		{
			exitAction.getFrame().getParentFrame()
				.removeChildFrame(exitAction.getFrame());
		}
		else
		{
			exitAction.getFrame().getApplet().destroy();
		}
		
	}

	/** The parent action. */
	private final VueActionFileExit exitAction;
}
