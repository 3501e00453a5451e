/*
 * Holds a page's view state: visible extents, a view rotation and flip, and a separate markup
 * rotation and flip. The extents live in a range object this class creates. setViewExtents passes
 * the given range to setRange on that object, and getViewExtents returns a new range built from
 * it, so the held object is not handed out.
 */
package com.melsanor.core;

import java.io.Serializable;

public class RemoteVueTransform2D implements Serializable
{
	static final long serialVersionUID = -726085793024188735L;
	
	private PAN_CtlRange m_viewExtents = null;
	private double m_rotate = 0.0d;
	private double m_mrotate = 0.0d;
	private int m_flip = 0;
	private int m_mflip = 0;
	/**
	 * Defaults to page 1, matching the document's first page.
	 */
	private int m_page = 1;
	
	public RemoteVueTransform2D(int page, PAN_CtlRange range) {
		setPage(page);
		setViewExtents(range);
	}

	/**
	 * Copy constructor: all six fields start from rt's values, and rt must not be null.
	 */
	public RemoteVueTransform2D(RemoteVueTransform2D rt) {
		setRemoteVueTransform2D(rt);
	}
	
	/**
	 * Extents go through setViewExtents, so rt's own range object is not referenced afterwards.
	 */
	public void setRemoteVueTransform2D(RemoteVueTransform2D rt) {
		setViewExtents(rt.getViewExtents());
		setRotationAngle(rt.getRotationAngle());
		setFlip(rt.getFlip());
		setPage(rt.getPage());
		setMarkupRotationAngle(rt.getMarkupRotationAngle());
		setMarkupFlip(rt.getMarkupFlip());
	}

	public void setViewExtents(PAN_CtlRange newRange) {
		if (newRange != null) {
			// The held range is created once and then updated in place by later calls.
			if (m_viewExtents == null )
				m_viewExtents = new PAN_CtlRange();
			m_viewExtents.setRange(newRange);
		}
		else {
			// A null range clears the extents, and getViewExtents then returns null.
			m_viewExtents = null;
		}
	}
		
	public PAN_CtlRange getViewExtents() {
		if (m_viewExtents == null) { return null; }
		else { return new PAN_CtlRange(m_viewExtents); }
	}
	
	public void setRotationAngle(double angle) {
		m_rotate = angle;
	}
	public double getRotationAngle() {
		return m_rotate;
	}

	public void setFlip(int flip) {
		m_flip = flip;
	}
	public int getFlip() {
		return m_flip;
	}

	public void setPage(int page) {
		m_page = page;
	}
	public int getPage() {
		return m_page;
	}
	
	public void setMarkupRotationAngle(double angle) {
		m_mrotate = angle;
	}
	public double getMarkupRotationAngle() {
		return m_mrotate;
	}

	public void setMarkupFlip(int flip) {
		m_mflip = flip;
	}
	public int getMarkupFlip() {
		return m_mflip;
	}
}
