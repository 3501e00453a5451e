/*
 * Serializable entry for an imported file, linking a document id to a page, its own id, a parent
 * id and optional file info; the equality methods decide when two entries match.
 */
package com.melsanor.core;

import java.io.Serializable;

public class PAN_CtlImportFile implements Serializable {

	static final long serialVersionUID = 5679224863912073148L;

	public static final int DEFAULT_PAGE = 0;

	private DocID            m_docID;
	private int              m_page;
	private int              m_ID;
	private int              m_parentID;
	private PAN_CtlFileInfo  m_fileInfo;

	public PAN_CtlImportFile() {
		this((DocID)null);
	}
	/**
	 * Defaults are page 0, id -1, parent 0 and no file info.
	 */
	public PAN_CtlImportFile(DocID docID) {
		m_docID = docID;
		m_page = PAN_CtlImportFile.DEFAULT_PAGE;
		m_ID = -1;
		m_parentID = 0;
		m_fileInfo = null;
	}

	/**
	 * Shallow copy: the DocID and file info objects are shared with the original.
	 */
	public PAN_CtlImportFile(PAN_CtlImportFile origFile) {
		PAN_CtlImportFile oF = origFile;
		m_docID    = oF.getDocID();
		m_page     = oF.getPage();
		m_ID       = oF.getID();
		m_parentID = oF.getParentID();
		m_fileInfo = oF.getFileInfo();
	}

	public void setDocID(DocID docID) {
		m_docID=docID;
	}
	public DocID getDocID() {
		return m_docID;
	}
	public void setPage(int page) {
		m_page=page;
	}
	public int getPage() {
		return m_page;
	}
	public void setID(int id) {
		m_ID=id;
	}
	public int getID() {
		return m_ID;
	}
	public void setParentID(int parentID) {
		m_parentID=parentID;
	}
	public int getParentID() {
		return m_parentID;
	}
	public void setFileInfo(PAN_CtlFileInfo fileInfo) {
		m_fileInfo=fileInfo;
	}
	public PAN_CtlFileInfo getFileInfo() {
		return m_fileInfo;
	}
	/**
	 * Same parent: match by id, e.g. parents 0 and 0 with ids 3 and 3 are equal whatever their
	 * documents. Different parents: match by the DocIDs' remote names, so both DocIDs must be
	 * non-null.
	 */
	public boolean equals(PAN_CtlImportFile importFile) {
		return (m_parentID == importFile.m_parentID) 
			? m_ID == importFile.m_ID
			: m_docID.getRemoteName().equals(importFile.m_docID.getRemoteName());
	}

	public boolean equals(Object object) {
		return (object instanceof PAN_CtlImportFile) ? equals((PAN_CtlImportFile)object) : false;
	}

}
