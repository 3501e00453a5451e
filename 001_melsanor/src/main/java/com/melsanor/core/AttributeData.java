package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Attribute data of a 3D model exchanged with the server. The client sends the attribute sets
 * it wants; the server returns paged data of four kinds (1 attribute sets, 2 definitions,
 * 3 values, 4 records), each page under its index, with the page counts and the sets loaded.
 */
public class AttributeData implements Serializable
{
	static final long serialVersionUID = 6675092740497049117L;

	private static final int NUM_KINDS = 4;

	private int[] m_requestedAttributeSets;
	private int[] m_loadedAttributeSets;
	private boolean m_fullyLoaded;
	private int m_rootID;
	private int m_attrSetIDOffset;
	private int m_pageDataSize;
	/**
	 * Sized NUM_KINDS + 1 so kinds 1 to 4 index directly; index 0 is no kind.
	 */
	private int[] m_numPages = new int[NUM_KINDS + 1];
	private int[][] m_pageIndices = new int[NUM_KINDS + 1][];
	/**
	 * Pages are keyed by "kind:index", e.g. kind 3, page 12 under "3:12".
	 */
	private Hashtable m_pages = new Hashtable();

	/**
	 * @param requestedAttributeSets the attribute sets to load, null for all
	 */
	public AttributeData(int[] requestedAttributeSets)
	{
		// The array is kept, not copied.
		m_requestedAttributeSets = requestedAttributeSets;
	}

	public int[] getRequestedAttributeSets() { return m_requestedAttributeSets; }
	public int[] getLoadedAttributeSets() { return m_loadedAttributeSets; }
	public boolean isFullyLoaded() { return m_fullyLoaded; }
	public int getRootID() { return m_rootID; }
	public int getAttrSetIDOffset() { return m_attrSetIDOffset; }

	/** @return the size of a page in bytes */
	public int getPageDataSize() { return m_pageDataSize; }

	/** @return the number of pages of the kind in the whole model */
	public int getNumPages(int kind) { return m_numPages[kind]; }

	/** @return the indices of the pages of the kind held here, null if none */
	public int[] getPageIndices(int kind) { return m_pageIndices[kind]; }

	/** @return the page of the kind with the index, null if not held */
	public byte[] getData(int kind, int index)
	{
		return (byte[]) m_pages.get(kind + ":" + index);
	}
}
