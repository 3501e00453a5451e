package com.melsanor.core;

import java.io.Serializable;

/**
 * A request to the server about a symbol library: the action (0 create from files, 3 delete,
 * ...), the library name, description, author and keywords, and the symbol files.
 */
public class SymbolLibraryRequest implements Serializable
{
	static final long serialVersionUID = 5001284624407315958L;

	private String m_libraryName;
	private String m_libraryDescription;
	private String m_libraryAuthor;
	private String m_libraryKeywords;
	private int m_action;
	private String[] m_files;
	/**
	 * Set only through setEditLibrary, and null until then.
	 */
	private String m_editLibrary;

	public SymbolLibraryRequest(String libraryName, String libraryDescription, String libraryAuthor,
			String libraryKeywords, int action, String[] files)
	{
		m_libraryName = libraryName;
		m_libraryDescription = libraryDescription;
		m_libraryAuthor = libraryAuthor;
		m_libraryKeywords = libraryKeywords;
		m_action = action;
		m_files = files;
	}

	public String getLibraryName() { return m_libraryName; }
	public String getLibraryDescription() { return m_libraryDescription; }
	public String getLibraryAuthor() { return m_libraryAuthor; }
	public String getLibraryKeywords() { return m_libraryKeywords; }
	public int getAction() { return m_action; }

	/**
	 * A request without files gives 0 rather than an exception.
	 */
	public int getNumFiles() { return (m_files != null) ? m_files.length : 0; }
	/**
	 * The index must be below getNumFiles; with no files every index throws.
	 */
	public String getFile(int index) { return m_files[index]; }

	/** @param name the name of the library being edited */
	public void setEditLibrary(String name) { m_editLibrary = name; }
}
