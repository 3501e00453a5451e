/*
 * Supplies HMatrix objects through ObjectPool. borrowIdentity loads the identity into the borrowed
 * matrix before returning it, so callers start from a known value.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.util.ObjectPool;

public class MatrixPool extends ObjectPool
{
	protected MatrixPool()
	{
	}
	
	protected Object create()
	{
		return new HMatrix();
	}
	
	public HMatrix borrowMatrix()
	{
		return ((HMatrix)getObject());
	}
	
	public HMatrix borrowIdentity()
	{
		HMatrix newMatrix = borrowMatrix();
		newMatrix.loadIdentity();
		
		return newMatrix;
	}
}
