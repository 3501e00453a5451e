package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.ConvertConstants;
import com.melsanor.markupbean.convert.FontRecord;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;

/**
 * Base class for markup shapes. 
 */
 
abstract class MarkupShape extends MarkupEntityImpl implements ConvertConstants { 
	
	protected PAN_CtlPolygon controlPoints = null; 

    /** Construct a markup shape. */ 
    public MarkupShape() { 
        super(); 
    } 

    /** Copy constructor. */ 
    public MarkupShape(MarkupShape shape) { 
        super(shape); 
    } 

    public final void setUDEDesigner(UDEDesigner d) {} 
    public final UDEDesigner getUDEDesigner() { return null; } 

	/** Return the class name of this entity. */ 
	public final String getName() { 
		return getClass().getName(); 
	} 
	
    /** Return the entity type. */ 
    public abstract int getEntityType(); 

	/** Tells whether this shape is filled. */ 
	public boolean isFilled() { 
	    return spec.isFilled(); 
	} 
	
	/** Returns the fill type. */ 
	public int getFillType() { 
		return spec.getFillType(); 
	} 

	/** Returns the fill color. */ 
	public Color getFillColor() { 
		Color c = spec.getFillColor(); 
		// HIDDEN resolves to the graphics source background, so the fill blends in. BYLINE follows
		// the line color, itself resolving BYLAYER and HIDDEN. BYLAYER uses the layer color.
		if ( SpecialColor.HIDDEN.equals(c) ) 
			return getEntitySpec().getMarkupBean().getGraphicsSource().getBackground(); 
		if ( SpecialColor.BYLINE.equals(c) ) 
			if ( SpecialColor.BYLAYER.equals(spec.getColor()) ) 
				return spec.getMarkupLayer().getColor(); 
			else if ( SpecialColor.HIDDEN.equals(spec.getColor()) ) 
				return getEntitySpec().getMarkupBean().getGraphicsSource().getBackground(); 
			else 
				return spec.getColor(); 
		else if ( SpecialColor.BYLAYER.equals(c) ) 
			return spec.getMarkupLayer().getColor(); 
		else 
			return c; 
	} 

    /** Copy this entity as new entity. */ 
    public abstract MarkupEntityImpl copyEntity(); 

	/** Tells whether the specified device point affects this entity. */ 
	public abstract boolean isEntityHit(PAN_CtlPoint p); 

	/** Tells whether the specified range affects this entity. */ 
	public abstract boolean isEntityReached(PAN_CtlRange r); 

    /** Return the enclosing range of this entity. */ 
    public abstract PAN_CtlRange getEntityBoundingRect(); 
	
    /** Sets the enclosing range of this entity. */ 
    public abstract void setEntityBoundingRect(PAN_CtlRange range); 
    
    /** Return the polygon of control points used by this entity. */ 
    public abstract PAN_CtlPolygon getEntityControlPoints(); 

    /** Restrain the control points used by this entity to the specified polygon. */ 
    public abstract void setEntityControlPoints(PAN_CtlPolygon polygon); 

	/** Draws the shape represented by this entity to the specified graphics context. */ 
	protected abstract void drawShape(CGraphics2D gc); 

	/** Returns the full spec for this entity. */ 
	public abstract MarkupEntitySpec getFullEntitySpec(); 

    /** Performs post-creation initialization. */ 
    public abstract void initEntity(); 

	// setup interactive editing listeners that keep changing the state 
	// of the entity (add a point, move a point, etc). 
	public final void initEntity(MarkupEntitySpec spec) { 
		// The spec must be set before initEntity, so subclass initialization sees it.
		// PolylineEditor takes precedence over plain mouse listeners when registering.
		setEntitySpec(spec); 
		initEntity(); 
		if ( this instanceof PolylineEditor ) { 
			getMarkupBean().registerPolylineEditor((PolylineEditor)this); 
		} else if ( this instanceof MouseListener && this instanceof MouseMotionListener ) { 
			getMarkupBean().registerCapturedListeners((MouseListener)this, (MouseMotionListener)this, null); 
		} 
	} 

	CFont getFont() { 
		// Returns null when no spec is set, and setFont then does nothing.
		if ( spec == null ) 
			return null; 
		return spec.getFont(); 
	} 

	void setFont(CFont font) { 
		if ( spec != null )	spec.setFont(font); 
	} 

 	void readFont(ConvertedInputStream stream) throws IOException { 
		FontRecord fr = new FontRecord(); 
		fr.readFrom(stream); 
		setFont(fr.toFont()); 
		// The face name is logged after the font has been applied.
		fr.logFaceName(); 
	} 
	
	void writeFont(ConvertedOutputStream stream) throws IOException { 
		FontRecord fr = new FontRecord(); 
		fr.fromFont(getFont()); 
		fr.writeTo(stream); 
	} 
	
	/** Returns the parent frame for this entity. */ 
	Frame getParentFrame() { 
		Component comp = getEntitySpec().getMarkupBean().getGraphicsSource(); 
		// A new empty Frame is returned when no Frame is found among the ancestors.
		Frame frame = new Frame(); // dummy 
		// Walks all the way to the root, so the outermost enclosing Frame wins over nearer ones.
		while ( comp != null ) { 
			if ( comp instanceof Frame ) { 
				frame = (Frame)comp; 
			} 
			comp = comp.getParent(); 
		} 
		return frame; 
	} 
	
}
