package com.melsanor.vuebean;

import com.melsanor.jvue3d.VueEntity;

/**
 * <code>Vue3dOptions</code> contain the information for a 3D view: the 3D
 * entity and the resolution.
 */

public class Vue3DOptions
{
	private VueEntity entity = null;
	private double resolution = 0;

	/**
	 * The MeshCache is stored as the 3D entity, which get3DEntity returns as a VueEntity.
	 */
	public Vue3DOptions(MeshCache entity, double resolution)
	{
		this.entity = entity;
		this.resolution = resolution;
	}


	/**
	 * Gets the 3D entity
	 */
	public VueEntity get3DEntity()
	{
		return entity;
	}


	/**
	 * Gets the resolution
	 */
	public double getResolution()
	{
		return resolution;
	}

}
