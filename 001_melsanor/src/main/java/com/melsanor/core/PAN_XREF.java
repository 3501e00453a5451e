package com.melsanor.core;

import java.io.Serializable;

/**
 * The external reference object class.
 */
public class PAN_XREF implements Serializable {
    /**
     * Bumping this value breaks deserialization of previously stored references.
     */
    static final long serialVersionUID = 3010899708057420857L;

    private long m_id;
	private int m_state;
	private String m_name;
	private String m_fileName;

	/** Constructs a <code>PAN_XREF</code> instance.
	 */
	public PAN_XREF () {
		// ID 0, state 0 and a null name and file name.
		this (0, null, null, 0);
	}

	/**
	 * Constructs a <code>PAN_XREF</code> from ID and name.
	 */
	public PAN_XREF (long id, String name) {
		this (id, name, null, 0);
	}

	/**
	 * Copy constructor. Constructs a <code>PAN_XREF</code> with the ID, name,
	 * file name and state of the given reference.
	 */
	public PAN_XREF (PAN_XREF xref) {
		// Strings are immutable, so sharing them with the source is enough; a null xref throws
		// NullPointerException.
		this (xref.m_id, xref.m_name, xref.m_fileName, xref.m_state);
	}

	/**
	 * Constructs a <code>PAN_XREF</code> from ID, name, file name and state.
	 */
	public PAN_XREF (long id, String name, String fileName, int state) {
		m_id = id;
		m_name = name;
		m_fileName = fileName;
		m_state = state;
	}

	/**
	 * Gets reference ID.
	 */
	public long getID () {
		return m_id;
	}

	/**
	 * Sets external reference ID.
	 */
	public void setID (long id) {
		m_id = id;
	}

	/**
	 * Gets reference state.
	 */
	public int getState () {
		return m_state;
	}

	/**
	 * Sets XREF state.
	 */
	public void setState (int state) {
		m_state = state;
	}

	/**
	 * Gets XREF name.
	 */
	public String getName () {
		return m_name;
	}

	/**
	 * Sets XREF name.
	 */
	public void setName (String name) {
		m_name = name;
	}

	/**
	 * Gets XREF file name. May be null.
	 */
	public String getFileName () {
		return m_fileName;
	}

	/**
	 * Sets XREF file name.
	 */
	public void setFileName (String fileName) {
		m_fileName = fileName;
	}
}
