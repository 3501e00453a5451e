package com.melsanor.gui;

/**
 * Fires its action listener after the delay, repeatedly unless told otherwise.
 */
public interface CTimer
{
	void start();

	void stop();

	void setRepeats(boolean repeats);

	boolean isRunning();

	void restart();

	/**
	 * Delays are in milliseconds; the initial delay applies only to the first firing.
	 */
	void setInitialDelay(int delay);

	void setDelay(int delay);
}
