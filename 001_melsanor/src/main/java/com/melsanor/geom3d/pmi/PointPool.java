/*
 * Supplies PAN_CtlPoint scratch points through ObjectPool, built with the arguments 10 and 50.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.ObjectPool;

public class PointPool extends ObjectPool
{
	public PointPool()
	{
		super(10, 50);
	}
	
	protected Object create()
	{
		return new PAN_CtlPoint();
	}
	
	public PAN_CtlPoint borrowPoint()
	{
		return ((PAN_CtlPoint)getObject());
	}
}
