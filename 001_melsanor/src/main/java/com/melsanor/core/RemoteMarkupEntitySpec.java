package com.melsanor.core;

import java.io.Serializable;

/**
 * A markup entity as sent to the other members of a collaboration session: its ID, its
 * serialized spec and font, its parent and children, and where it stands in its layer.
 */
public class RemoteMarkupEntitySpec implements Serializable
{
	static final long serialVersionUID = -3526958342011853064L;

	private long m_entityID;
	private byte[] m_markupEntitySpec;
	private long m_parentID;
	private RemoteMarkupEntitySpec[] m_childSpec;
	private byte[] m_fontSpec;
	private int m_position = -1;
	/**
	 * No getter; only the serialized form carries this.
	 */
	private boolean m_clbPointer;
	private String m_sessionInfo;
	private String m_authorName;
	private long m_modificationDate;

	public RemoteMarkupEntitySpec(long entityID)
	{
		// Parent 0 and no spec or children: carries only the entity ID.
		this(entityID, null, 0, null);
	}

	public RemoteMarkupEntitySpec(long entityID, byte[] markupEntitySpec, long parentID,
			RemoteMarkupEntitySpec[] childSpec)
	{
		m_entityID = entityID;
		m_markupEntitySpec = markupEntitySpec;
		m_parentID = parentID;
		// Arrays are kept as given, not copied, so later changes by the caller show in what is
		// sent.
		m_childSpec = childSpec;
	}

	public long getEntityID() { return m_entityID; }
	public byte[] getMarkupEntitySpec() { return m_markupEntitySpec; }
	public long getParentID() { return m_parentID; }
	public RemoteMarkupEntitySpec[] getChildSpec() { return m_childSpec; }

	public byte[] getFontSpec() { return m_fontSpec; }
	public void setFontSpec(byte[] fontSpec) { m_fontSpec = fontSpec; }

	/** @return the index of the entity in its layer, -1 if not known */
	public int getPosition() { return m_position; }
	public void setPosition(int position) { m_position = position; }

	/** @param pointer true if the entity is a collaboration pointer */
	public void setClbPointer(boolean pointer) { m_clbPointer = pointer; }

	public String getSessionInfo() { return m_sessionInfo; }
	public void setSessionInfo(String info) { m_sessionInfo = info; }

	public String getAuthorName() { return m_authorName; }
	public void setAuthorName(String name) { m_authorName = name; }

	public long getModificationDate() { return m_modificationDate; }
	public void setModificationDate(long date) { m_modificationDate = date; }
}
