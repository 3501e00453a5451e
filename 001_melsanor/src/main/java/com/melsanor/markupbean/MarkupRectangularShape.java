package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * Base class for markup rectangular shapes. 
 */
abstract class MarkupRectangularShape extends MarkupShape { 

    /** Construct a markup rectangular shape. */ 
    public MarkupRectangularShape() { 
		super(); 
	} 

    /** Copy constructor. */ 
    public MarkupRectangularShape(MarkupRectangularShape shape) { 
	    super(shape); 
	} 
	
    /** Return the polygon of control points used by this entity. */		
    public PAN_CtlPolygon getEntityControlPoints() { return null; } 

    /** Restrain the control points used by this entity to the specified polygon. */ 
    public void setEntityControlPoints(PAN_CtlPolygon polygon) {} 

}
