package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RectangularShape;
import com.melsanor.graphics.GraphicsTransform;

/***
 * A VueTransform3D contains the transformation from a 3 dimentional 
 * representation to 2 dimentional.
 *
 */
public class VueTransform3D implements VueTransformWrapper{

	/*
	 * The transformation from world to the device
	 */
	private GraphicsTransform forwardTransform = null;
	/**
	 * The inverse of the forwardTransform
	 */
	private GraphicsTransform inverseTransform = null;
	/**
	 * This polygon is used as an intermediary when transforming a PAN_CtlRange
	 * world --> device. Because the resulting shape is really a parallelogram,
	 * we want a polygon to hold the parallelogram, but as a PAN_CtlRange to
	 * record the maximum and minimum points.
	 */
	private final PAN_CtlPolygon scratchPolygon = new PAN_CtlPolygon();

	/**
	 * Consstructs a tranform3d from a given static transformation.
	 * @param trans 	VueNonMutableTransform -- the static transformation.
	 */
	public VueTransform3D( VueNonMutableTransform trans) {
		// Both directions wrap the same static transformation, so they stay consistent with it.
		if(trans == null)
			throw new NullPointerException("Transformation might not be null");

		forwardTransform = new WorldToDeviceTransform(this, trans);
		inverseTransform = new DeviceToWorldTransform(this, trans);
	}
	/**
	 * Writes the eight corners of the 3D box, the bottom face at min.z first, then the top face;
	 * the polygon's earlier points are discarded.
	 */
	private final PAN_CtlPolygon boxToPolygon(PAN_CtlRange box,PAN_CtlPolygon poly){
		poly.npoints=0;
		poly.addPoint(box.min.x, box.min.y, box.min.z);
		poly.addPoint(box.max.x, box.min.y, box.min.z);
		poly.addPoint(box.max.x, box.max.y, box.min.z);
		poly.addPoint(box.min.x, box.max.y, box.min.z);
		poly.addPoint(box.min.x, box.min.y, box.max.z);
		poly.addPoint(box.max.x, box.min.y, box.max.z);
		poly.addPoint(box.max.x, box.max.y, box.max.z);
		poly.addPoint(box.min.x, box.max.y, box.max.z);
		return poly;
	}
	public GraphicsTransform getTransform(){
		return forwardTransform;
	}
	public GraphicsTransform getInverseTransform(){ 
		return inverseTransform;
	}

	public PAN_CtlPoint worldToDevice(PAN_CtlPoint ctlPointW, PAN_CtlPoint useW){
		return getTransform().transformPoint(ctlPointW, useW);
	}
	
	public void worldToDevice(PAN_CtlRange rect)
	{
		  // The scratch polygon is shared by every range and rectangle conversion, so they are
		  // serialized on it.
		  synchronized (scratchPolygon)
		  {
		    // The projected box is reduced to its 2D bounds; z of the result is left unchanged.
		    PAN_RectangularShape rectShape =
                        getTransform().transformRange(rect, scratchPolygon).getBounds();
		    rect.min.setPoint(rectShape.getMinX(), rectShape.getMinY());
		    rect.max.setPoint(rectShape.getMaxX(), rectShape.getMaxY());
		  }
		
	}
	
	public void worldToDevice(PAN_Rectangle rect)
	{
		  synchronized (scratchPolygon)
		  {
		    getTransform().transformRectangle(rect, scratchPolygon).getBounds(rect);
		  }
		
	}
	
	public void worldToDevice(PAN_CtlPolygon poly)
	{
		getTransform().transformPolygon(poly, poly);
	}

	public void deviceToWorld(PAN_CtlPoint ctlPointD)
	{
		deviceToWorld(ctlPointD, ctlPointD);
	}
	
	public PAN_CtlPoint deviceToWorld(PAN_CtlPoint  ctlPointD, PAN_CtlPoint useW)
	{
		return getInverseTransform().transformPoint(ctlPointD, useW);
	}
	
	public void deviceToWorld(PAN_CtlRange rect)
	{
		  synchronized (scratchPolygon)
		  {
		    PAN_RectangularShape rectShape = getInverseTransform().transformRange(rect,
                            scratchPolygon).getBounds(null);
		    rect.min.setPoint(rectShape.getMinX(), rectShape.getMinY());
		    rect.max.setPoint(rectShape.getMaxX(), rectShape.getMaxY());
		  }
		
	}
	
	public void deviceToWorld(PAN_Rectangle rect)
	{
		  synchronized (scratchPolygon)
		  {
		    getInverseTransform().transformRectangle(rect, scratchPolygon).getBounds(rect);
		  }
		
	}
	
	public void deviceToWorld(PAN_CtlPolygon poly)
	{
		getInverseTransform().transformPolygon(poly, poly);
	}

	/**
	 * Lets other classes in the package reach the private corner builder for a given instance.
	 */
	static PAN_CtlPolygon boxToPolygonOf(VueTransform3D vt3d, PAN_CtlRange box, PAN_CtlPolygon poly){
		return vt3d.boxToPolygon(box,poly);
	}

}
