/*
 * Serializable header naming an entity by id, sub-entity id and type code; the constants list type
 * codes from 0 for unknown through 9 for vertex, though the setters accept any int.
 */
package com.melsanor.core;

import java.io.Serializable;

public class PAN_CtlEntityHeader implements Serializable {

	static final long serialVersionUID = 7431945474214853142L;

	public static final int PAN_CTLENTITYTYPE_UNKNOWN     = 0;
	public static final int PAN_CTLENTITYTYPE_PAGE        = 1;
	public static final int PAN_CTLENTITYTYPE_ASSEMBLY    = 2;
	public static final int PAN_CTLENTITYTYPE_PART        = 3;
	public static final int PAN_CTLENTITYTYPE_BODY        = 4;
	public static final int PAN_CTLENTITYTYPE_PMI         = 5;
	public static final int PAN_CTLENTITYTYPE_WIRE        = 6;
	public static final int PAN_CTLENTITYTYPE_FACE        = 7;
	public static final int PAN_CTLENTITYTYPE_EDGE        = 8;
	public static final int PAN_CTLENTITYTYPE_VERTEX      = 9;

	private int m_id;
	private int m_subID;
	private int m_type;

	public PAN_CtlEntityHeader() {
		// Defaults to id 0, sub-entity id -1 and type 1, which is the page type.
		this(0, -1, 1);
	}

	public PAN_CtlEntityHeader(int id, int subID, int type) {
		m_id    = id;
		m_subID = subID;
		m_type  = type;
	}

	public void setID(int id) {
		m_id = id;
	}
	public int getID() {
		return m_id;
	}
	public void setSubEntityID(int subID) {
		m_subID = subID;
	}
	public int getSubEntityID() {
		return m_subID;
	}
	public void setType(int type) {
		m_type = type;
	}
	public int getType() {
		return m_type;
	}
	/**
	 * Renders e.g. id 5, sub id -1, type 8 as ID: 5, SubID: -1, Type: 8.
	 */
	public String toString() {
		return  "ID: " + m_id 
			+ ", SubID: " + m_subID 
			+ ", Type: " + m_type;
	}
}
