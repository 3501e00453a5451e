/*
 * Serializable descriptor of a display list: a flag fixed at construction, an index and an
 * optional array of entity type filter strings.
 */
package com.melsanor.core;

import java.io.Serializable;

public class PAN_CtlDisplayList implements Serializable {
	/**
	 * Mask for the top four bits of a flag; the five kind values below all sit within those bits,
	 * with band as zero.
	 */
	public static final int PAN_CTLDISPLAYLIST_TYPE        = 0xF0000000;
	public static final int PAN_CTLDISPLAYLIST_BAND        = 0x00000000;
	public static final int PAN_CTLDISPLAYLIST_ENTITYSET   = 0x10000000;
	public static final int PAN_CTLDISPLAYLIST_BLOCK       = 0x20000000;
	public static final int PAN_CTLDISPLAYLIST_LAYER       = 0x30000000;
	public static final int PAN_CTLDISPLAYLIST_HYPERLINK   = 0x40000000;

	private int m_flag;
	private int m_index;
	private String[] m_entityFilter;

	static final long serialVersionUID = -2701249016069548752L;

	public PAN_CtlDisplayList(int flag) {
		m_flag = flag;
	}

	public int getFlag() {
		return m_flag;
	}
	public void setIndex(int index) {
		m_index = index;
	}
	public int getIndex() {
		return m_index;
	}
	/**
	 * The array is stored and returned by reference, not copied.
	 */
	public void setEntityTypeFilters(String[] entityTypeFilter) {
		m_entityFilter = entityTypeFilter;
	}
	public String[] getEntityTypeFilters() {
		return m_entityFilter;
	}

}
