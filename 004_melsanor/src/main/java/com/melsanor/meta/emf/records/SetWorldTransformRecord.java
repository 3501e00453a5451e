/*
 * Tags an EMR_SETWORLDTRANSFORM record for the visitor; reading and the transform come from
 * TransformRecord.
 */
package com.melsanor.meta.emf.records;

/**
 * EMR_SETWORLDTRANSFORM: replaces the world transform.
 */
public class SetWorldTransformRecord extends TransformRecord
{
	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF SetWorldTransform: " + getTransform();
	}
}
