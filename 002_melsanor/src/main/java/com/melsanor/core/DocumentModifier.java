/*
 * Keeps a document's per-page modifiers in a table keyed by each modifier's page number, along
 * with a current page and an untyped options object. The no-argument getPageModifier looks up the
 * entry for the current page, and adding a modifier for a page already held replaces the earlier
 * one.
 */
package com.melsanor.core;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class DocumentModifier implements Serializable {
	static final long serialVersionUID = 1422804995254516238L;
	
	/**
	 * Pages start at 1; nothing ties this to the table, so getPageModifier() returns null until a
	 * modifier for that page is added.
	 */
	private int m_currentPage = 1;
	private Hashtable m_pagesModifiers = new Hashtable(11);
	private Object m_options = null; 
	
	public void setCurrentPage(int i) {
		m_currentPage = i;
	}
	
	public int getCurrentPage() {
		return m_currentPage;
	}

	public void addPageModifier(PageModifier i) {
		if (i == null) return;
		m_pagesModifiers.put(new Integer(i.getPage()), i);
	}
	
	/**
	 * 
	 * @return the PageModifier matching the getCurrentPage()
	 */
	public PageModifier getPageModifier() {
		return getPageModifier(getCurrentPage());
	}

	public PageModifier getPageModifier(int i) {
		return (PageModifier)m_pagesModifiers.get(new Integer(i));
	}

	public Enumeration getPagesModifiers() {
		// Enumeration order follows the hash table, not page order.
		return m_pagesModifiers.elements();
	}
	
	public void setOptions(Object o) {
		m_options = o;
	}

	public Object getOptions() {
		return m_options;
	}	

}
