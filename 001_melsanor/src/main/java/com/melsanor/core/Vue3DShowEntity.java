package com.melsanor.core;

import java.io.Serializable;

/**
 * A request sent to the file service about one 3D entity: the page, the entity id and the
 * action code.
 */
public class Vue3DShowEntity implements Serializable {
	static final long serialVersionUID = 6404338617424371855L;

	/**
	 * Final and without getters; only toString and serialization read them.
	 */
	private final int m_page;
	private final int m_entityId;
	private final int m_action;

	public Vue3DShowEntity(int page, int entityId, int action) {
		m_page = page;
		m_entityId = entityId;
		m_action = action;
	}

	public String toString() {
		return "Vue3DShowEntity[page=" + m_page + ",entity=" + m_entityId + ",action=" + m_action + "]";
	}
}
