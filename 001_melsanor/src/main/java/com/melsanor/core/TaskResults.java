package com.melsanor.core;

import java.io.Serializable;

/**
 * Partial or final results of a server task, with the progress reached (0.0 to 1.0).
 */
public class TaskResults implements Serializable
{
	static final long serialVersionUID = -1982350071617346725L;

	/**
	 * Expected from 0.0 to 1.0, but not checked here.
	 */
	private double m_progress;
	private Object[] m_results;

	public TaskResults(double progress, Object[] results)
	{
		m_progress = progress;
		m_results = results;
	}

	public double getProgress()
	{
		return m_progress;
	}

	public Object[] getResults()
	{
		return m_results;
	}
}
