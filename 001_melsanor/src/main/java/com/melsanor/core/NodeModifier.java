package com.melsanor.core;

import java.io.Serializable;

/**
 * Changes applied to one node of a 3D model tree. The type is a bit set telling which of the
 * values are in force: 1 visibility, 2 color, 4 translucency, 8 render mode, 0x10 geometry,
 * 0x20 section, 0x80 transform. The setters do not change the type; addType does.
 */
public class NodeModifier implements Serializable
{
	/**
	 * Changing this value makes modifiers serialized under the old value fail to deserialize.
	 */
	static final long serialVersionUID = 4180467734306957735L;

	private int m_id;
	private int m_persistentID;
	private int m_type;
	private boolean m_reIndexed;

	/**
	 * These defaults are not what says whether a value is in force; the type bits are.
	 */
	private boolean m_visibility = true;
	private int m_color = -1;
	private double m_translucency = -1.0;
	private int m_renderMode = -1;
	/**
	 * No setter; only merge changes it, from a modifier with bit 0x10.
	 */
	private int m_geometryID;
	private HMatrix m_transform;

	private PAN_CtlPoint m_sectionPoint;
	private PAN_CtlPoint m_sectionNormal;
	private boolean m_showFront;
	private boolean m_showBack;
	private boolean m_showEdges;
	private boolean m_createSection;
	private boolean m_sectionShaded;
	private boolean m_enabled = true;

	public NodeModifier(int id)
	{
		// Type 0: no value is in force until addType or merge sets bits.
		this(id, 0);
	}

	public NodeModifier(int id, int type)
	{
		m_id = id;
		m_type = type;
	}

	public int getID() { return m_id; }
	public void setID(int id) { m_id = id; }

	public int getPersistentID() { return m_persistentID; }
	public void setPersistentID(int id) { m_persistentID = id; }

	public boolean isReIndexed() { return m_reIndexed; }
	public void setReIndexed(boolean reIndexed) { m_reIndexed = reIndexed; }

	public int getType() { return m_type; }

	/**
	 * Adds the given bits to the type.
	 */
	public void addType(int type)
	{
		// OR keeps the bits already set; no method here clears a bit.
		m_type |= type;
	}

	public boolean getVisibility() { return m_visibility; }
	public void setVisibility(boolean visible) { m_visibility = visible; }

	/** @return the color in Windows RGB layout, -1 if not set */
	public int getColor() { return m_color; }
	public void setColor(int color) { m_color = color; }

	/** @return the translucency, -1.0 if not set */
	public double getTranslucency() { return m_translucency; }
	public void setTranslucency(double translucency) { m_translucency = translucency; }

	/** @return the render mode, -1 if not set */
	public int getRenderMode() { return m_renderMode; }
	public void setRenderMode(int renderMode) { m_renderMode = renderMode; }

	public int getGeometryID() { return m_geometryID; }

	public HMatrix getTransform() { return m_transform; }
	public void setTransform(HMatrix transform) { m_transform = transform; }

	public PAN_CtlPoint getSectionPoint() { return m_sectionPoint; }
	public void setSectionPoint(PAN_CtlPoint point) { m_sectionPoint = point; }

	public PAN_CtlPoint getSectionNormal() { return m_sectionNormal; }
	public void setSectionNormal(PAN_CtlPoint normal) { m_sectionNormal = normal; }

	public boolean getOptionShowFront() { return m_showFront; }
	public void setOptionShowFront(boolean show) { m_showFront = show; }

	public boolean getOptionShowBack() { return m_showBack; }
	public void setOptionShowBack(boolean show) { m_showBack = show; }

	public boolean getOptionShowEdges() { return m_showEdges; }
	public void setOptionShowEdges(boolean show) { m_showEdges = show; }

	public boolean getOptionCreateSection() { return m_createSection; }
	public void setOptionCreateSection(boolean create) { m_createSection = create; }

	public boolean isSectionShaded() { return m_sectionShaded; }
	public void setSectionShaded(boolean shaded) { m_sectionShaded = shaded; }

	public boolean isEnabled() { return m_enabled; }
	public void enable(boolean enabled) { m_enabled = enabled; }

	/**
	 * Takes over the values of the other modifier for the types this one does not have; with
	 * override set, the values of the other modifier also replace those of the common types.
	 */
	public void merge(NodeModifier other, boolean override)
	{
		// Without override, only bits the other has and this one lacks are taken. Example: this
		// 0x3, other 0x6 gives take 0x4, so only translucency is copied; with override take is 0x6
		// and color is replaced too.
		int take = override ? other.m_type : (other.m_type & ~m_type);
		if ((take & 1) != 0)
			m_visibility = other.m_visibility;
		if ((take & 2) != 0)
			m_color = other.m_color;
		if ((take & 4) != 0)
			m_translucency = other.m_translucency;
		if ((take & 8) != 0)
			m_renderMode = other.m_renderMode;
		if ((take & 0x10) != 0)
			m_geometryID = other.m_geometryID;
		// All section fields, the enabled flag among them, are copied together, so merge never
		// mixes them from two modifiers.
		if ((take & 0x20) != 0) {
			m_sectionPoint = other.m_sectionPoint;
			m_sectionNormal = other.m_sectionNormal;
			m_showFront = other.m_showFront;
			m_showBack = other.m_showBack;
			m_showEdges = other.m_showEdges;
			m_createSection = other.m_createSection;
			m_sectionShaded = other.m_sectionShaded;
			m_enabled = other.m_enabled;
		}
		if ((take & 0x80) != 0)
			m_transform = other.m_transform;
		// The type gets all the other's bits, also those whose values were kept: 0x3 merged with
		// 0x6 gives 0x7.
		m_type |= other.m_type;
	}
}
