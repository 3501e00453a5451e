package com.melsanor.core;

import java.io.Serializable;

/**
 * A hyperlink of a document page: type, page, the range that can be clicked (null when the
 * link has no area), the target and a description.
 */
public class PAN_LINK implements Serializable
{
	static final long serialVersionUID = -1616785453049117313L;

	private int m_type;
	private int m_page;
	private PAN_CtlRange m_range;
	private String m_target;
	private String m_description;

	/**
	 * Leaves the range null, so isRangeBased is false.
	 */
	public PAN_LINK()
	{
	}

	public PAN_LINK(int type, int page, PAN_CtlRange range, String target, String description)
	{
		m_type = type;
		m_page = page;
		// Stored as given, not copied; changes the caller makes to the range show here.
		m_range = range;
		m_target = target;
		m_description = description;
	}

	public int getType() { return m_type; }
	public int getPage() { return m_page; }
	public PAN_CtlRange getRange() { return m_range; }

	/** @return true if the link has an area on the page */
	public boolean isRangeBased() { return m_range != null; }

	public String getTarget() { return m_target; }
	public void setTarget(String target) { m_target = target; }

	public String getDescription() { return m_description; }
}
