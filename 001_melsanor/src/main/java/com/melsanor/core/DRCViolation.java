package com.melsanor.core;

import java.io.Serializable;
import java.util.Vector;

/**
 * A violation found by a design rule check: a brief and a full description and the entities
 * (type and name) that make it.
 */
public class DRCViolation implements Serializable
{
	static final long serialVersionUID = 5319408532296813946L;

	private String m_briefDescription;
	private String m_description;
	/**
	 * Parallel vectors: index i of both describes the same entity, and addEntity, their only
	 * writer, keeps them equally long.
	 */
	private Vector m_entityTypes = new Vector();
	private Vector m_entityNames = new Vector();

	public String getBriefDescription() { return m_briefDescription; }
	public void setBriefDescription(String description) { m_briefDescription = description; }

	public String getDescription() { return m_description; }
	public void setDescription(String description) { m_description = description; }

	public void addEntity(String type, String name)
	{
		m_entityTypes.addElement(type);
		m_entityNames.addElement(name);
	}

	public int getNumOfEntities() { return m_entityTypes.size(); }
	public String getEntityType(int index) { return (String) m_entityTypes.elementAt(index); }
	public String getEntityName(int index) { return (String) m_entityNames.elementAt(index); }

	/**
	 * @return the brief description followed by the entity names, as comma separated values
	 */
	public String getCSVDescription()
	{
		// Each field is quoted with inner quotes doubled, so 8" pad becomes "8"" pad"; null gives
		// an empty field.
		StringBuffer buf = new StringBuffer(csv(m_briefDescription));
		// Only the names are written; the entity types are left out.
		for (int i = 0; i < m_entityNames.size(); i++)
			buf.append(',').append(csv(getEntityName(i)));
		return buf.toString();
	}

	private static String csv(String value)
	{
		if (value == null)
			return "";
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}
}
