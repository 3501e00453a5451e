package com.melsanor.core;

import java.io.Serializable;

/**
 * A request to highlight a 2D entity: the entity (type, name and handle), the highlight mode,
 * the color (Windows RGB, -1 for none) and the action code.
 */
public class Vec2DShowEntity implements Serializable {
	static final long serialVersionUID = -4722826069398218337L;

	private String m_entityType;
	private String m_entityName;
	/**
	 * -1 until setHandle; the constructor takes no handle.
	 */
	private int m_handle = -1;
	private int m_mode;
	private int m_color;
	private int m_action;
	/**
	 * Enabled unless setEnabled(false). There is no getter, so only the serialized form carries
	 * it.
	 */
	private boolean m_enabled = true;

	public Vec2DShowEntity(String entityType, String entityName, int mode, int color, int action) {
		m_entityType = entityType;
		m_entityName = entityName;
		m_mode = mode;
		m_color = color;
		m_action = action;
	}

	public int getHandle() {
		return m_handle;
	}

	public void setHandle(int handle) {
		m_handle = handle;
	}

	public int getMode() {
		return m_mode;
	}

	public int getColor() {
		return m_color;
	}

	public void setColor(int color) {
		m_color = color;
	}

	public int getAction() {
		return m_action;
	}

	public void setAction(int action) {
		m_action = action;
	}

	public void setEnabled(boolean enabled) {
		m_enabled = enabled;
	}

	public String toString() {
		return "Vec2DShowEntity[" + m_entityType + "," + m_entityName + ",handle=" + m_handle + ",mode=" + m_mode
				+ ",color=" + m_color + ",action=" + m_action + ",enabled=" + m_enabled + "]";
	}
}
