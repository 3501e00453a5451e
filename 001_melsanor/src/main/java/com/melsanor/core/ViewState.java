/*
 * Records a view as an extents range and a page index, where -1 marks a page that was never set,
 * as the one-argument constructor leaves it. equals compares the page first, then the extents.
 */
package com.melsanor.core;

import java.io.Serializable;

public class ViewState implements Serializable
{
	static final long serialVersionUID = 3456476588528341792L;	// Class version ID.
	
	public ViewState(PAN_CtlRange viewExtents)
	{
		setViewExtents(viewExtents);
	}

	public ViewState(PAN_CtlRange viewExtents, int pageNum)
	{
		setViewExtents(viewExtents);
		setPage(pageNum);
	}

	// View Extents
	private PAN_CtlRange m_viewExtents;
	public PAN_CtlRange getViewExtents() { return m_viewExtents; }
	public void setViewExtents(PAN_CtlRange viewExtents) { m_viewExtents = viewExtents; }

	// Page Index
	private int m_pageIndex = -1; // -1 means undefined
	public int getPage() { return m_pageIndex; }
	public void setPage(int pageIndex) { m_pageIndex = pageIndex; }

	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		else if (!(obj instanceof ViewState))
			return false;

		ViewState state = (ViewState) obj;

		if (getPage() != state.getPage())
			return false;

		// Two null extents count as equal and one null as unequal; only when both are present does
		// the range's own equals decide.
		if (getViewExtents() == null && state.getViewExtents() == null)
			return true;
		if (getViewExtents() == null || state.getViewExtents() == null)
			return false;
		
		return getViewExtents().equals(state.getViewExtents());
	}	
}
