package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;

import java.io.DataInput;
import java.io.IOException;

/** 
 *  Specifies a world-space to page-space transform for the current metafile
 *    
 */
public abstract class TransformRecord extends EmfBoundedRecord {
	private Transform2D transform = new Transform2D();

	/**
	 * @return the transform
	 */
	public final Transform2D getTransform() {
		return transform;
	}
		
    
	@Override
    public void read(DataInput in, EmfReadContext context) throws IOException {
    	// Six floats in the order xx, xy, yx, yy, tx, ty; the first four make the linear part and
    	// the last two the translation.
    	float xx = in.readFloat();
    	float xy = in.readFloat();
    	float yx = in.readFloat();
    	float yy = in.readFloat();
    	float tx = in.readFloat();
    	float ty = in.readFloat();
    	// x' = xx*x + yx*y + tx, y' = xy*x + yy*y + ty
    	transform.setMatrix(xx, yx, xy, yy); 
    	transform.setOffset(tx, ty); 
    }


    @Override
    public final PAN_Rectangle computeBounds(PAN_Rectangle presize) {
		// Transform records change state but draw nothing, so they report no bounds.
		return null;
	}
}
