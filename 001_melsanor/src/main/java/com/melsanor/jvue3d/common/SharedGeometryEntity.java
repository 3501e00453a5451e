package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.GeomEntity;
import com.melsanor.jvue3d.VueEntity;

/**
 * An implementation of VueEntity that shares geometry with another
 * SceneEntity.
 */
class SharedGeometryEntity extends SceneEntity 
{
	// The entity this was created from.
	private final SceneEntity original;
	
	// The entity whose geometry is shared.
	private final SceneEntity source;

	/**
	 * Constructor.
	 * 
	 * @param original the entity this was created from
	 * @param id the entity id
	 * @param type the entity type
	 * @param parent the parent
	 * @param source the entity whose geometry is shared
	 */
	SharedGeometryEntity(SceneEntity original, int id, int type, VueEntity parent, SceneEntity source)
	{
		super(id, type, parent);
		this.original = original;
		this.source = source;
	}

	/* (non-Javadoc)
	 * @see com.melsanor.jvue3d.common.SceneEntity#getGeometry()
	 */
	public GeomEntity getGeometry()
	{
		return source.getGeometry();
	}
}
