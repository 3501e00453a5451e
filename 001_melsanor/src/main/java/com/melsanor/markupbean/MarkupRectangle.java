/*
 * Holds a markup rectangle as a PAN_Rectangle, builds it interactively through the PolylineEditor
 * calls, and draws it with drawRectangle. The first addPoint fixes the start corner and the second
 * records the end corner. After that, movePoint reshapes the rectangle by drawing the old outline
 * again and then the new one in a fresh creation graphics context. A further addPoint, or
 * endMovePoint once both corners exist, reports that creation succeeded. Only the rectangle is
 * persisted, as its min and max points; startPoint and endPoint are transient creation state.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.awt.Color;
import java.io.IOException;

/**
 * A markup rectangle shape. 
 */
class MarkupRectangle extends MarkupRectangularShape implements PolylineEditor {

    /**
     * Both corners stay null until the matching addPoint call, and initEntity resets them so
     * creation can start over.
     */
    protected transient PAN_CtlPoint startPoint = null; 
    protected transient PAN_CtlPoint endPoint = null; 
    protected PAN_Rectangle  rectangle = null; 

    /** Construct a markup rectangle. */ 
    public MarkupRectangle() { 
        super();  
        rectangle = new PAN_Rectangle(); 
    } 

    /** Copy constructor. */ 
    public MarkupRectangle(MarkupRectangle shape) { 
        super(shape); 
        rectangle = new PAN_Rectangle(shape.rectangle); 
    } 

    /** Construct a rectangle shape from its spec. */ 
    public MarkupRectangle(MarkupEntitySpec spec) { 
    	// The rectangle is assigned here only when the spec is a RectangleSpec.
    	setEntitySpec(spec); 
    } 

    /** Construct a rectangle shape from its spec and rectangle. */ 
    public MarkupRectangle(MarkupEntitySpec spec, PAN_Rectangle  rectangle) { 
    	setEntitySpec(spec); 
    	setRectangle(rectangle); 
    } 

    /** Copy this entity as new entity. */
    public MarkupEntityImpl copyEntity() { 
        return new MarkupRectangle(this); 
    } 

	/** Sets the entity spec specific to this entity. */
	public void setEntitySpec(MarkupEntitySpec spec) { 
		super.setEntitySpec(spec); 
		if ( spec instanceof RectangleSpec ) { 
			RectangleSpec rectSpec = (RectangleSpec)spec; 
			setRectangle(new PAN_Rectangle(rectSpec.rect)); 
		} 
	} 

	/** Returns the entity spec specific to this entity. */
	public MarkupEntitySpec getFullEntitySpec() { 
		PAN_Rectangle  rect = null; 
		if ( getRectangle() != null ) 
			rect = new PAN_Rectangle(getRectangle()); 
		return new RectangleSpec(getEntitySpec(), rect); 
	} 

    protected void setRectangle(PAN_Rectangle  rectangle) { 
        this.rectangle = rectangle; 
    } 

    protected PAN_Rectangle  getRectangle() { 
        return rectangle; 
    } 

	// methods supporting selection - 
	public boolean isEntityHit(PAN_CtlPoint p) { 
		return intersects(createHandleRectangle(p)); 
	} 

	public boolean isEntityReached(PAN_CtlRange range) { 
		return intersects(rangeToRectangle(range)); 
	} 

	/** Returns true if this rectangle's outline is affected by the argument <B>PAN_Rectangle </B>, 
	 or if the argument <B>PAN_Rectangle  </B>lies within its fill area.
	*/ 
	public boolean intersects(PAN_Rectangle  rectangle) { 
		// A filled rectangle counts any overlap with its area, while an unfilled one counts only
		// overlap with its outline, so a point well inside an unfilled rectangle misses.
		if ( isFilled() ) 
			return this.rectangle.intersects(rectangle); 
		else 
			return this.rectangle.intersectsBorder(rectangle); 
	} 

	protected void drawShape(CGraphics2D gc) { 
		drawRectangle(gc, getRectangle()); 
	} 
	
	protected void drawRectangle(CGraphics2D gc, PAN_Rectangle  rectangle) { 
		PAN_Rectangle  rect = toDeviceRectangle(rectangle); 
		CStroke ost = null; 
		if ( isDashed() ) { 
			// small dashed rectangles get a replacement stroke
			if ( rect.getHeight() < 24.0 && 
				rect.getWidth() < 24.0 ) { 					
				float width = gc.getStroke().getLineWidth(); 
	 			ost = gc.getStroke(); 
				gc.setStroke(MarkupStrokes.createStroke(width)); 
			} 
		} 
		if ( isFilled() ) { 
			Color oc = gc.getColor(); 
			Color nc = getFillColor(); 
			boolean oxm = gc.isXORMode(); 
			if ( nc == null ) 
				nc = oc; 
			// Fill type 2 fills in XOR mode; setMode(oxm) below returns the context to the mode it
			// had on entry.
			if ( getFillType() == 2 && !gc.isXORMode() ) 				
				gc.setXORMode(); 
			gc.setColor(nc); 
			gc.fill(rectangle); 
			gc.setMode(oxm); 
			gc.setColor(oc); 
		} 
		gc.draw(rectangle); 
		if ( ost != null ) 
			gc.setStroke(ost); 
	} 

    /** Return the enclosing range of the entity. */ 
    public PAN_CtlRange getEntityBoundingRect() { 
        return new PAN_CtlRange(rectangle.getMin(), rectangle.getMax()); 
    } 
	
    /** Sets the enclosing range of the entity. */ 
    public void setEntityBoundingRect(PAN_CtlRange range) { 
    	if ( rectangle == null ) 
    		rectangle = new PAN_Rectangle(); 
        // The rectangle is created lazily so a bounding range can be set on an entity that has
        // none yet.
        rectangle.setFrameFromDiagonal(range.min, range.max); 
    } 
    
	public int getEntityType() { return 7; } 

    /**
     * Read this entity from the specified input stream.
     * @param stream the stream to read from.
     * @exception IOException if an I/O error occurs while reading.
     */
    public void read(ConvertedInputStream stream) throws IOException { 
		// Points are read in the same min-then-max order that write uses.
		PAN_CtlPoint min = stream.readPoint(); 
		PAN_CtlPoint max = stream.readPoint(); 
		rectangle.setFrameFromDiagonal(min, max); 
    } 


    /** Writes this entity to the specified output stream. */
    public void write(ConvertedOutputStream stream) throws IOException { 
        PAN_CtlPoint min = rectangle.getMin(); 
        PAN_CtlPoint max = rectangle.getMax(); 
    	stream.writePoint(min); 
    	stream.writePoint(max); 
	} 

    /* PolylineEditor methods */ 
    
	public void initEntity() { 
		startPoint = endPoint = null; 
	} 

    public void addPoint(PAN_CtlPoint point) { 
    	addPoint(point, 0, 0); 
    } 
        
	public void addPoint(PAN_CtlPoint point, int modifiers, int clickCount) { 
    	// Clicks are counted by which corners are set: first click, then second, then any later
    	// click finishes creation.
    	if ( startPoint == null ) { 
			startPoint = new PAN_CtlPoint(point); 	
        	rectangle.setFrameFromDiagonal(startPoint, startPoint); 
		} else if ( endPoint == null ) { 
			endPoint = new PAN_CtlPoint(point); 	
			updateEndPoint(point, false); 
    	} else { 
    		notifyCreationSucceeded(); 
		} 
    } 

    public void endPoint(PAN_CtlPoint p) { 
		// Ending before a second corner exists aborts creation instead of leaving a degenerate
		// rectangle.
		if ( endPoint == null ) { 
			notifyCreationAborted(); 
		} else { 
			addPoint(p); 
		} 
    } 

    public void startMovePoint(PAN_CtlPoint p, int modifiers) { 
    	addPoint(p); 
    } 
    
    public boolean movePoint(PAN_CtlPoint p, int modifiers) { 
        boolean updated = false; 
        if ( startPoint != null && endPoint != null ) {  
			// Modifier bit 1 forces a square; the result is true only once both corners exist.
			updateEndPoint(p, (modifiers & 1) != 0); 
			updated = true; 
		} 
		return updated; 
    } 

    public boolean endMovePoint(PAN_CtlPoint p, int modifiers) { 
        if ( startPoint != null && endPoint != null )  
			notifyCreationSucceeded(); 
		return true; 
    } 

	public boolean cancelPoint(PAN_CtlPoint p, int modifiers) { 
	    notifyCreationAborted(); 
		// Cancelling always aborts creation and reports false.
		return false; 
	} 
	
	public void setDisplayType(int type) { 
	} 

    private final void updateEndPoint(PAN_CtlPoint p, boolean constrain) { 
		CGraphics2D gc = getCreationGraphics(); 
		try { 
			drawRectangle(gc, rectangle); 
			if ( p != null ) { 
				endPoint.setPoint(p); 
				if ( constrain ) { 
					// The larger side sets both sides, keeping the end corner on its side of the
					// start. Start (0,0) and p (10,4) gives dw=10 and dh=4, so y becomes 10 and
					// the corner is (10,10). With p (3,-8), dh=8 wins and x becomes 8, giving
					// (8,-8).
					double dw = Math.abs(endPoint.x - startPoint.x); 
					double dh = Math.abs(endPoint.y - startPoint.y); 
			        if ( dw > dh ) { 
		            	if ( endPoint.getY() > startPoint.getY() ) 
		            		endPoint.y = startPoint.y + dw; 
		            	else 
		            		endPoint.y = startPoint.y - dw; 
			        } else { 
		            	if ( endPoint.getX() > startPoint.getX() ) 
		            		endPoint.x = startPoint.x + dh; 
		            	else 
		            		endPoint.x = startPoint.x - dh; 
		            	
			        } 
				} 
				rectangle.setFrameFromDiagonal(startPoint, endPoint); 
				drawRectangle(gc, rectangle); 
			} 
		} finally { 
			// A new creation context is fetched on each update, so it is disposed in finally even
			// if drawing throws.
			gc.dispose(); 
		} 
    } 

}
