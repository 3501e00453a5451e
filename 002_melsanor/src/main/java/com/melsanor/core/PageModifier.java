/*
 * Holds the modifiers for one page: an optional tree modifier and the latest view event of each
 * kind, keyed by event code. The extents and page-change events share one slot with view-changed
 * events, and getTransform reads the view transform back out of that shared slot.
 */
package com.melsanor.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class PageModifier implements Serializable {
	static final long serialVersionUID = -9205443919557009235L;
	
	private int m_page = -1;
	private TreeModifier m_treeModifier = null;
	private Hashtable m_viewModifiers = new Hashtable(11);
	
	public PageModifier(int p) {
		m_page = p;
	}
	
	public int getPage() {
		return m_page;
	}

	/**
	 * Returns the parameter of the event in slot 7003 only when it is a RemoteVueTransform2D; an
	 * empty slot or any other parameter type gives null.
	 */
	public RemoteVueTransform2D getTransform() {
		RemoteViewEvent rve = (RemoteViewEvent)m_viewModifiers.get(new Integer(7003));
		if (rve != null) {
			if (rve.getParameter() instanceof RemoteVueTransform2D) {
				return (RemoteVueTransform2D)rve.getParameter();
			}
		}
		return null;
	}

	public void setTreeModifier(TreeModifier i) {
		m_treeModifier = i;
	}
	public TreeModifier getTreeModifier() {
		return m_treeModifier;
	}
	
	/**
	 * i must not be null, since getEvent is called on it.
	 */
	public void addViewModifier(RemoteViewEvent i) {
		Integer type = null;
		if ((i.getEvent() == RemoteViewEvent.ONVIEWEXTENTS) || i.getEvent() == RemoteViewEvent.ONPAGECHANGED)
			type = new Integer(RemoteViewEvent.ONVIEWCHANGED); // events 7001 and 7002 are stored under 7003
		else
			type = new Integer(i.getEvent());
		// Each key keeps only the latest event, so a newer extents event replaces an older
		// page-change event in the shared slot.
		if (m_viewModifiers.get(type) != null)	// clean up hash table
			m_viewModifiers.remove(type);
		m_viewModifiers.put(type, i);
	}

	public Enumeration getViewModifiers() {
		return m_viewModifiers.elements();
	}
	
}
