/*
 * Holds one loaded slice of a named entity list as raw bytes, with its start index, its entity
 * count and the list's total count; -1 marks a count not yet set.
 */
package com.melsanor.core;

import java.io.Serializable;

public class EntityListData implements Serializable {
	static final long serialVersionUID = -9093583271600750235L;
	private byte[] m_data = null;
	private String m_name = null;
	private int m_startIndex = 0;
	private int m_numEntity = -1;
	private int m_totalNumber = -1;
	
	public EntityListData( String name, int startIndex ) {
		m_name = name;
		m_startIndex = startIndex;
	}
	
	public void setListName( String name ) {
		m_name = name;
	}
	
	public String getListName() {
		return m_name;
	}
	
	public int getStartIndex() {
		return m_startIndex;
	}
	
	public void setStartIndex( int startIndex ) {
		m_startIndex = startIndex;
	}
	
	public int getNumberOfEntities() {
		return m_numEntity;
	}
	
	public void setNumberOfEntities( int numEntities ) {
		m_numEntity = numEntities;
	}
	
	public void setTotalNumberOfEntities( int totalEntities ) {
		m_totalNumber = totalEntities;
	}
	
	public int getTotalNumberOfEntities() {
		return m_totalNumber;
	}
	
	public boolean isFullyLoaded() {
		// For example, start 100 with 50 entities and a total of 150 counts as full, while a total
		// still at -1 never does.
		return ( m_totalNumber != -1 && (m_startIndex + m_numEntity == m_totalNumber ) );
	}
	
	public byte[] getData() {
		return m_data;
	}
	
	public void setData( byte[] data, int numEntities ) {
		m_data = data;
		m_numEntity = numEntities;
	}

}
