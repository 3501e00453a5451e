package com.melsanor.core;

import java.io.Serializable;

/**
 * Tells the session members that a bean was added to (command 1) or removed from (command 2)
 * a collaboration: the document, the bean and its parent bean.
 */
public class ClbBeanInfo implements Serializable
{
	static final long serialVersionUID = 8373934117950893618L;

	private DocID m_docID;
	private ClbBeanID m_clbBeanID;
	private ClbBeanID m_parentID;
	/**
	 * 1 means added and 2 removed; no other value is checked here.
	 */
	private int m_command;

	public ClbBeanInfo(DocID docID, ClbBeanID clbBeanID, ClbBeanID parentID, int command)
	{
		m_docID = docID;
		m_clbBeanID = clbBeanID;
		m_parentID = parentID;
		m_command = command;
	}

	public DocID getDocID() { return m_docID; }
	public ClbBeanID getClbBeanID() { return m_clbBeanID; }
	public ClbBeanID getParentID() { return m_parentID; }
	public int getCommand() { return m_command; }
}
