/*
 * Carries one text search between client and server as a serializable bean of plain fields with
 * getters and setters. No method checks or derives anything. Whoever fills it must keep the found
 * flag, found position, corner points and occurrence count in step with each other.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * A text search in a document. The client sets the text, direction and start; the server
 * fills in whether it was found, where, and the four corner points of each occurrence.
 */
public class PAN_CtlSearchInfo implements Serializable
{
	/**
	 * Fixed explicitly so that serialized instances stay readable when the class is recompiled,
	 * since Java would otherwise compute an identifier from the class shape.
	 */
	static final long serialVersionUID = 3093287616521367092L;

	private String m_searchString;
	private boolean m_found;
	private boolean m_downward;
	private boolean m_matchCase;
	private boolean m_matchWholeWord;
	private boolean m_allPages;
	/**
	 * Not taken by the constructor, so it stays null until setStartPos is called.
	 */
	private PAN_CtlCaretPos m_startPos;
	private PAN_CtlCaretPos m_foundPos;
	private PAN_CtlPoint[] m_foundBPoints;
	private int m_numOccurences;

	/**
	 * Sets only the text, the direction and match flags, and the found state. The found position
	 * and corner points stay null, and the occurrence count stays 0, until their setters run.
	 */
	public PAN_CtlSearchInfo(String searchString, boolean found, boolean downward,
			boolean matchCase, boolean matchWholeWord, boolean allPages)
	{
		m_searchString = searchString;
		m_found = found;
		m_downward = downward;
		m_matchCase = matchCase;
		m_matchWholeWord = matchWholeWord;
		m_allPages = allPages;
	}

	public String getSearchString() { return m_searchString; }
	public void setSearchString(String text) { m_searchString = text; }

	public boolean isFound() { return m_found; }
	public void setFound(boolean found) { m_found = found; }

	public boolean isDownward() { return m_downward; }
	public void setDownward(boolean downward) { m_downward = downward; }

	public boolean isMatchCase() { return m_matchCase; }
	public void setMatchCase(boolean matchCase) { m_matchCase = matchCase; }

	public boolean isMatchWholeWord() { return m_matchWholeWord; }
	public void setMatchWholeWord(boolean matchWholeWord) { m_matchWholeWord = matchWholeWord; }

	public PAN_CtlCaretPos getStartPos() { return m_startPos; }
	public void setStartPos(PAN_CtlCaretPos pos) { m_startPos = pos; }

	public PAN_CtlCaretPos getFoundPos() { return m_foundPos; }
	public void setFoundPos(PAN_CtlCaretPos pos) { m_foundPos = pos; }

	/** @return four corner points per occurrence found */
	public PAN_CtlPoint[] getFoundBPoints() { return m_foundBPoints; }
	/**
	 * Stores the array reference as given, so later changes the caller makes to that array show
	 * here.
	 */
	public void setFoundBPoints(PAN_CtlPoint[] points) { m_foundBPoints = points; }

	public int getNumOccurences() { return m_numOccurences; }
	public void setNumOccurences(int count) { m_numOccurences = count; }
}
