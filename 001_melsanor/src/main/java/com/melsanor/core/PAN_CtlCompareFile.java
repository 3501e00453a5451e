package com.melsanor.core;

import java.io.Serializable;

/**
 * A file compared with the current document: its DocID and file information, the page, the
 * entity it is loaded as and its parent, the entity sets compared, and the results.
 */
public class PAN_CtlCompareFile implements Serializable
{
	static final long serialVersionUID = 1787104919263830893L;

	private DocID m_docID;
	private PAN_CtlFileInfo m_fileInfo;
	/**
	 * A new compare file starts at page 1, not 0.
	 */
	private int m_page = 1;
	private int m_id;
	private int m_parentID;
	private int[] m_firstSet;
	private int[] m_secondSet;
	private CompareState[] m_comparisonResults;

	public PAN_CtlCompareFile(DocID docID)
	{
		m_docID = docID;
	}

	public DocID getDocID() { return m_docID; }
	public PAN_CtlFileInfo getFileInfo() { return m_fileInfo; }

	public int getPage() { return m_page; }
	public void setPage(int page) { m_page = page; }

	/** @return the ID of the entity the file is loaded as */
	public int getID() { return m_id; }
	public int getParentID() { return m_parentID; }

	public int[] getFirstSet() { return m_firstSet; }
	/**
	 * The arrays are kept as passed, not copied, so the caller and this object share them. The
	 * same holds for the comparison results.
	 */
	public void setFirstSet(int[] ids) { m_firstSet = ids; }

	public int[] getSecondSet() { return m_secondSet; }
	public void setSecondSet(int[] ids) { m_secondSet = ids; }

	public CompareState[] getComparisonResults() { return m_comparisonResults; }
	public void setComparisonResults(CompareState[] results) { m_comparisonResults = results; }
}
