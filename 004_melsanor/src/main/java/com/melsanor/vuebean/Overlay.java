package com.melsanor.vuebean;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.OverlayInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.RangeTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.model.OverlayManager;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

/** 
 * The Overlay class serves to augment a Document class for overlay purposes.  It
 * adds additional information specific to the overlays on an image - such as
 * the position and orientation on a page for which it is an overlay.
 */
public class Overlay
{
    /**
     * Simple Constructor
     */
    Overlay(VueBean bean, OverlayManager document)
    {
	// Delegates with a null state, so the transform is fitted to the page rather than copied from
	// an existing one.
	this(bean, document, null);
    }

    /**
     * With a null state the overlay fits itself to the page and may take an insertion transform;
     * otherwise it copies the given range transform. The bean and document are set first because
     * fitToPage reads both.
     */
    Overlay(VueBean bean, OverlayManager document, RangeTransform state)
    {
	this.bean = bean;

	this.document = document;

	// A non-null state skips page fitting entirely, so clones keep the source overlay's placement
	// unchanged.
	if(state == null) {
	    fitToPage();

	    // check for insertion point
	    if(isInsertPointEnabled()) {
		DocumentInsertionInfo ovInfo = 
                    getDocument().getModel().getDrawingInfo().getInsertion();

		// The insertion transform is built only when the x or y scale is neither near zero nor
		// near unit magnitude (tolerance about 1.19e-7). A scale of 1 or -1 needs no extra
		// mapping, and a scale near 0 would collapse the axis.
		if(((Math.abs(ovInfo.scale.x) > 1.1920928955078125e-07 &&
		     Math.abs(Math.abs(ovInfo.scale.x) - 1) > 1.1920928955078125e-07)) ||
		   ((Math.abs(ovInfo.scale.y) > 1.1920928955078125e-07 &&
		     Math.abs(Math.abs(ovInfo.scale.y) - 1) > 1.1920928955078125e-07))) {
                    // Pure scale plus offset with no shear terms. baseToOverlay applies it after
                    // the inverse range transform.
                    this.insertionTransform = 
                        new Transform2D(ovInfo.scale.x, 
                                        0,
                                        0,
                                        ovInfo.scale.y,
                                        ovInfo.offset.x,
                                        ovInfo.offset.y);
		}
	    }
	} else {
	    // Copies the state into this overlay's own RangeTransform, so later edits here do not
	    // change the caller's object.
	    transform.set(state);
	}
    }

    /**
     * set whether or not this overlay is visible.
     * @param visible whether the overlay is visible.
     */
    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    /**
     * is the overlay visible.
     * @return is the overlay visible.
     */
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Shares the source's transform object rather than copying it, so moving or scaling either
     * overlay affects both. The insertion transform and id are not carried over.
     */
    protected Overlay(Overlay clone)
    {
	this.bean = clone.getBean();
	this.document = clone.getDocument();
	this.transform = clone.getTransform();
        this.visible = clone.isVisible();
    }
    
    /**
     * Builds a copy bound to another bean with a server-side document copy, keeping the transform,
     * insertion transform and visibility. Passing the transform as state skips fitToPage.
     */
    public Overlay createServerClone(VueBean targetBean)
    {
	Overlay ov = new Overlay(targetBean, 
			    this.getDocument().createServerCopy(targetBean), 
			    this.getTransform());
        ov.insertionTransform = this.insertionTransform;
        ov.visible = this.visible;
        // A failure to select page 1 is logged rather than thrown, so the clone is still returned.
        try {
            ov.getDocument().setPage(1);
        } catch(Throwable t) {
            Messages.error("Unable to set page on cloned overlay", t);
        }
        return ov;
    }
    
    /**
     * Client-side counterpart of createServerClone; createUI is passed through to the document
     * copy.
     */
    public Overlay createClientClone(VueBean targetBean, boolean createUI)
    {    
        Overlay ov = new Overlay(targetBean, 
			    this.getDocument().createClientCopy(targetBean, createUI), 
			    this.getTransform());
        
        ov.insertionTransform = this.insertionTransform;
        ov.visible = this.visible;
        try {
            ov.getDocument().setPage(1);
        } catch(Throwable t) {
            Messages.error("Unable to set page on cloned overlay", t);
        }
        return ov;
    }

    /**
     * returns a reference to the document.
     * @return a reference to the document.
     */
    public final OverlayManager getDocument( )
    {
	return document;
    }

    private final RangeTransform getTransform( )
    {
	return transform;
    }

    /**
     * returns an overlay info structure.
     * @return an overlay info structure.
     */
    public final OverlayInfo getOverlayInfo( )
    {
	OverlayInfo info = new OverlayInfo( getDocument().getSource().getLocation(),
					    getXOffset(),
					    getYOffset(),
					    getXScale(),
					    getYScale() );
        info.id = id;
        info.visible = visible;
	return info;
    }

    /** 
     * disposes the overlay.
     */
    protected final void dispose( )
    {
	// After this the document is null, so any later getter that goes through getDocument throws
	// NullPointerException.
	getDocument().close();
	document = null;

    }

    /**
     * return the x offset of the overlay.
     * @return the x offset of the overlay.
     */
    public double getXOffset( )
    {
	return getTransform().getForward().getOffset().x; 
    }

    /**
     * return the y offset of the overlay.
     * @return the y offset of the overlay.
     */
    public double getYOffset( )
    {
	return getTransform().getForward().getOffset().y;
    }

    /**
     * return the x scaling amount for the overlay.
     * @return the x scaling amount for the overlay.
     */
    public double getXScale( )
    {
	// The scale is read from the diagonal of the forward matrix, so it can be negative when an
	// axis is flipped.
	return getTransform().getForward().getM11();
    }

    /**
     * return the y scaling amount for the overlay.
     * @return the y scaling amount for the overlay.
     */
    public double getYScale( )
    {
	return getTransform().getForward().getM22(); 
    }

    /**
     * set the x offset value for the overlay.
     * @param offset the x offset amount.
     */
    public void setXOffset( double offset )
    {
	setOffset( offset, getYOffset() );
    }

    /**
     * set the y offset value for the overlay.
     * @param offset the y offset amount.
     */
    public void    setYOffset( double offset )
    {
	setOffset( getXOffset(), offset );
    }

    /**
     * set the x scale value for the overlay.
     * @param scale the x scale value.
     */
    public void setXScale( double scale )
    {
	setScale(scale, getYScale());
    }

    /**
     * set the y scale value for the overlay.
     * @param scale the y scale value.
     */
    public void setYScale( double scale )
    {
	setScale(getXScale(), scale);
    }

    /**
     * set the x,y offset value for this overlay.
     * @param x x offset value.
     * @param y y offset value.
     */
    public void setOffset(double x, double y)
    {
        // The target range is edited and then written back, so this method does not depend on
        // whether the getter returns a copy.
        PAN_CtlRange offsetRange    = getTransform().getTargetRange();
        PAN_CtlRange sourceRange    = getTransform().getSourceRange();
        // The current scale is captured before translating so the range keeps its size. Only its
        // position changes.
        PAN_CtlPoint scale          = getScaleVector();

        // move the offset range to align with the left hand corner.
        offsetRange.translate(x + sourceRange.min.x * scale.x - offsetRange.min.x,
                              y + sourceRange.min.y * scale.y - offsetRange.min.y);
        getTransform().setTargetRange(offsetRange);
    }
    
    /**
     * set the scale for this overaly.
     * @param xscale x scale value.
     * @param yscale y scale value.
     */
    public void setScale(double xscale, double yscale)
    {
        // The old offset is captured before max is moved, because growing the range changes the
        // offset the transform would report.
        PAN_CtlRange      sourceRange   = getTransform().getSourceRange();
        PAN_CtlRange      offsetRange   = getTransform().getTargetRange();
        PAN_CtlPoint      offset        = getOffsetVector();
        
        // The new target size is the source size times the scale. For example, a source width of
        // 100 at scale 2 gives a target width of 200.
        offsetRange.max.x    = offsetRange.min.x + xscale * sourceRange.width();
        offsetRange.max.y    = offsetRange.min.y + yscale * sourceRange.height();

        // move the offset range to align with the left hand corner.
        offsetRange.translate(offset.x + sourceRange.min.x * xscale - offsetRange.min.x,
                              offset.y + sourceRange.min.y * yscale - offsetRange.min.y);
        
        getTransform().setTargetRange(offsetRange);
    }

    private PAN_CtlPoint getScaleVector()
    {
        return new PAN_CtlPoint(getXScale(), getYScale());
    }
    
    private PAN_CtlPoint getOffsetVector()
    {
        return getTransform().getForward().getOffset();
    }
    
    /**
     * set the overall scale of the overlay.
     * 
     * @param scale the amount to scale by.
     */
    public void setScale(double scale)
    {
        // The sign of each current axis scale is kept so a flipped overlay stays flipped. For
        // example, with xScale at -0.5, setScale(2) sets x to -2 and y to 2.
        double xscale=scale;
        double yscale=scale;
        if(getXScale() < 0)
            xscale=-scale;
        if(getYScale() < 0)
            yscale=-scale;
        setScale(xscale, yscale);
        bean.notifyOverlayChanged(this);
    }

    /**
     * returns the filename of the of the document we are overlaying.
     * @return the filename of the document.
     */
    public String getFileName( )
    {
	// Returns a new String instance rather than the document's own reference.
	return new String( getDocument().getFileName() );
    }

    /**
     * retrieve the associated VueBean that is being overlayed.
     * 
     * @return the VueBean.
     */
    VueBean getBean()
    {
        return bean;
    }
    
    /**
     * make sure our overlay matches the size of the base document.
     */
    protected void fitToPage( )
    {
	// The page and source ranges are set to the page size before any scaling, because the
	// insertion and extent paths below both derive the target from the source.
	PAN_CtlRange	pageSize = getPageSize( );
	getTransform().setPageRange( pageSize );
	getTransform().setSourceRange( pageSize );

	// check for insertion point
	if(applyInsertPoint())
	    return;

	// When MatchExtents is off, the overlay keeps its own units scaled into the base document's
	// units. When it is on (the default), the overlay is fitted to the base page.
	if ( !getBean().getProfile().getBoolean(
	    "Overlay Options", "MatchExtents", true) )
	{
	    // Get the insertion info for the base and the new image
	    DocumentInsertionInfo baseInfo
		= getBean().getBaseDocument().getModel().getDrawingInfo().getInsertion();
	    DocumentInsertionInfo ovInfo      = getDocument().getModel().getDrawingInfo().getInsertion();

	    // Compute the relative scaling factor
	    double      scaleFactor
		 =  Util.getConversionFactor(baseInfo.units) /
		    Util.getConversionFactor(ovInfo.units);

	    // scale the new image's extents by the factor
	    pageSize.scale(new PAN_CtlPoint(scaleFactor, scaleFactor));

	    // set the new bounds in the view
	    setBounds(pageSize);
	}
	else
	{

	    PAN_CtlRange	baseBounds = getBean().getPageSize( );

	    // A positive width with a negative height marks the case where the base bounds are trimmed
	    // to the overlay's aspect ratio.
	    if ( pageSize.width( ) > 0 && pageSize.height( ) < 0 )
	    {
		double	rotateAmt;
		// The ratio's sign is chosen so it stays consistent with the sign of the base height.
		if ( baseBounds.height( ) < 0 )
		{
		    rotateAmt  = pageSize.width( ) / pageSize.height( ); 
		}
		else
		{
		    rotateAmt = -pageSize.width( ) / pageSize.height( ); 
		}

		double	pageRatio;
		// A zero base height would divide by zero, so a ratio of 1 is used instead.
		if ( baseBounds.height( ) != 0 )
		{
		    pageRatio  = baseBounds.width( ) / baseBounds.height( );
		}  
		else
		{
		    pageRatio  = 1.0;
		}

		// Whichever base dimension is relatively too large is cut down so the bounds match the
		// overlay ratio without growing past the base.
		if ( Math.abs( pageRatio / rotateAmt ) > 1.0 )
		{
		    baseBounds.max.x  = baseBounds.min.x + 
			rotateAmt * baseBounds.height( );
		}
		else
		{
		    baseBounds.min.y  = baseBounds.max.y -
			baseBounds.width( ) / rotateAmt;
		}
	    }

	    // Grow the size outward to a dimension that matches the portion of
	    //  the view that this overlay occupies
	    setBounds(baseBounds);
	}
    }

    /**
     * This is true only when the profile does not disable it, both insertion scales are nonzero,
     * the bean file type is 1 and the overlay raster type is 2.
     */
    private boolean isInsertPointEnabled()
    {
        boolean disableInsertion = 
                getBean().getProfile().getBoolean("Overlay Options", 
                        "DisableInsertPt",
                        false);

        DocumentInsertionInfo mainInfo =
                getBean().getBaseDocument().getModel().getDrawingInfo().getInsertion();
        
        DocumentInsertionInfo ovInfo =
                getDocument().getModel().getDrawingInfo().getInsertion(); 
        
        if(!disableInsertion &&
           !(mainInfo.scale.x == 0) &&
           !(ovInfo.scale.x == 0) &&
           getBean().getFileType() == 1 &&
           getDocument().getRasterInfo().getType() == 2) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Places the overlay from the insertion data and returns true only if it did. On true,
     * fitToPage skips extent matching.
     */
    private boolean applyInsertPoint()
    {
        boolean disableInsertion = 
                getBean().getProfile().getBoolean("Overlay Options", 
                        "DisableInsertPt",
                        false);
        
        DocumentInsertionInfo mainInfo =
                getBean().getBaseDocument().getModel().getDrawingInfo().getInsertion();
        DocumentInsertionInfo ovInfo =
                getDocument().getModel().getDrawingInfo().getInsertion();
        
        if(!disableInsertion &&
             !(mainInfo.scale.x == 0) &&
             !(ovInfo.scale.x == 0)) {
            // The main scale is the mean of its x and y insertion scales. For example, scales of 2
            // and 4 give 3.
            double mainScale = 
                    0.5 * (mainInfo.scale.x + mainInfo.scale.y);
            double ovScale = 1;
    
            PAN_CtlPoint mainOffset = mainInfo.offset;
            PAN_CtlPoint ovOffset = new PAN_CtlPoint(0, 0);
    
            // Fall back to a unit scale when a scale is not positive.
            if(mainScale <= EPSILON)
                mainScale = 1;
            // ovScale is fixed at 1, so this fallback never changes it.
            if(ovScale <= EPSILON)
                ovScale = 1;
            
            if(getBean().getFileType() == 1 &&
                    getDocument().getRasterInfo().getType() == 2) {
                
                double oscale = 1;

                // offset of the overlay.
                PAN_CtlPoint ooffset = new PAN_CtlPoint(0, 0);
    
                // scaling of main drawing ot overlay drawing.
                double mainToOv = mainScale/ovScale;
    
                
                //  translate the center to the insertion point.
                ooffset.x = -(mainOffset.x * mainScale + ovOffset.x * mainToOv);
                // The offset is negated so that the insertion point, scaled into base units, lands
                // at the origin.
                ooffset.y = -(mainOffset.y * mainScale + ovOffset.y * mainToOv);
    
                // we need to translate the center from bottom left to top left coordinates.
                PAN_CtlRange size = getBean().getFileInfo().getCoordinates(); 
                // At 90 or 270 degrees of rotation the page axes are swapped, so the y flip uses
                // the width (max.x) instead of the height.
                if(getBean().getRotate() == 90 || getBean().getRotate() == 270) 
                    ooffset.y = size.max.x-ooffset.y;                    
                else
                    ooffset.y = size.max.y-ooffset.y;
    
                // check for differences between resolution.
                if(ovInfo.dpi.z != 0 && ovInfo.dpi.z != 1)
                    mainToOv /= ovInfo.dpi.z;
  
                // The offset is set before the scale, so setScale keeps this offset while
                // resizing.
                setOffset(ooffset.x, ooffset.y);
                setScale(mainToOv);
                
                return true;
            }
        }
        return false;
    }
    
    /**
     * set the new bounds for the overlay.
     * 
     * @param bounds the new bounds for the overlay.
     */
    public void setBounds(PAN_CtlRange bounds)
    {
	// The overall scale is reduced to the smaller absolute axis scale, so the overlay keeps its
	// aspect ratio and fits inside the bounds.
	getTransform().setTargetRange( bounds );
        // We re-interpret the scale of the overlay
        // as the minimum of its x,y scales.
        setScale(Math.min(Math.abs(getXScale()), Math.abs(getYScale())) );
        bean.notifyOverlayChanged(this);
    }

    /**
     * return the page size. 
     * 
     * @return the page size.
     */
    public PAN_CtlRange getPageSize( )
    {
        PAN_CtlRange result = getDocument().getPageRange( 1 );
        DocumentInsertionInfo   info;

        if(isInsertPointEnabled()) {
            info = getDocument().getModel().getDrawingInfo().getInsertion();
    
            // The insertion mapping is undone only on axes whose scale is neither near 0 nor near
            // unit magnitude, the same test the constructor uses.
            if ( Math.abs(info.scale.x) > 1.1920928955078125e-07 &&
                 Math.abs(Math.abs(info.scale.x) - 1) > 1.1920928955078125e-07 )
            {
                result.min.x = (result.min.x - info.offset.x) / info.scale.x;
                result.max.x = (result.max.x - info.offset.x) / info.scale.x;
            }

            if ( Math.abs(info.scale.y) > 1.1920928955078125e-07 &&
                 Math.abs(Math.abs(info.scale.y) - 1) > 1.1920928955078125e-07 )
            {
                result.min.y = (result.min.y - info.offset.y) / info.scale.y;
                result.max.y = (result.max.y - info.offset.y) / info.scale.y;
            }
        }
        return result;
    }

    /**
     * returns the bounds from the component.
     * 
     * @return the bounds for the component.
     */
    public PAN_CtlRange getBounds( )
    {
	return getTransform().getTargetRange();
    }

    /**
     * sets the id on the overlay.
     * 
     * @param id a number to uniquely identify the overlay.
     */
    public void setID(long id)
    {
        this.id = id;
    }
    
    /**
     * return the ID of the overlay.
     * 
     * @return the ID of the overlay.
     */
    public long getID()
    {
        return id;
    }
             
    /**
     * Process a warping-drag operation.
     * @param start
     * @param finish
     */
    public void processWarp(PAN_CtlRange start, PAN_CtlRange finish)
    {
	    // Convert from view space to global shape space
	    bean.clientToWorld( start.min );
	    bean.clientToWorld( start.max );
	    bean.clientToWorld( finish.min );
	    bean.clientToWorld( finish.max );


        // Distance moved by the start corner. A near-zero move is treated as 1 to avoid dividing
        // by zero.
        double      sdiag
        = (start.min.x-finish.min.x)*(start.min.x-finish.min.x)
            + (start.min.y-finish.min.y)*(start.min.y-finish.min.y);
        if ( sdiag < EPSILON )
            sdiag     = 1.0;
        else
            sdiag     = Math.sqrt( sdiag );

        double      fdiag
        = (start.max.x-finish.max.x)*(start.max.x-finish.max.x)
            + (start.max.y-finish.max.y)*(start.max.y-finish.max.y);
        if ( fdiag < EPSILON )
            fdiag     = 1.0;
        else
            fdiag     = Math.sqrt( fdiag );

        // The ratio of the two corner moves gives the scale applied to the source range. Equal
        // moves give 1, which leaves the size unchanged.
        double      diagBias  = sdiag / fdiag;

        double      oldDiagX  = start.max.x - start.min.x;
        double      oldDiagY  = start.max.y - start.min.y;
        PAN_CtlRange	oldBounds = this.transform.getSourceRange();

        // Edits the source range, not the target range, so the mapping changes from the overlay
        // side.
        oldBounds.translate( -oldDiagX, -oldDiagY );
        oldBounds.scale( diagBias );
        this.transform.setSourceRange( oldBounds );

        // Notify the bean of this change
        bean.notifyOverlayChanged( this );
    }


    /**
     * convert a point from the overlay coordinate system to base 
     * coordinate system.
     * 
     * @param value the value to convert.
     */
    public void overlayToBase(PAN_CtlPoint value)
    {
        getTransform().getForward().transform( value, value );
    }

    /**
     * convert a PAN_CtlRance from an overlay to base coordinate system.
     * 
     * @param range the range to convert.
     */
    public void overlayToBase(PAN_CtlRange range)
    {
        overlayToBase( range.min );
        overlayToBase( range.max );
    }


    /**
     * convert a point from base coordinate system to the 
     * overlay coordinate system.
     * 
     * @param value the value to convert.
     */
    public void baseToOverlay(PAN_CtlPoint value)
    {
        // Applies the inverse range transform first, then the insertion transform if there is one.
        // overlayToBase does not apply the insertion transform at all.
        PAN_CtlPoint pt=getTransform().getInverse().transform( value, value );
        if(insertionTransform != null)
            insertionTransform.transform(pt, pt);
    }

    /**
     * conver at PAN_CtlRange from a base to overlay coordinate system.
     * 
     * @param range the range to convert.
     */
    public void baseToOverlay(PAN_CtlRange range)
    {
        baseToOverlay(range.min);
        baseToOverlay(range.max);
    }

    private RangeTransform            transform        = new RangeTransform();
    private OverlayManager                  document         = null;
    private VueBean                        bean                   = null;
    private Transform2D insertionTransform=null;
    /**
     * Tolerance for the non-positive scale fallback and the near-zero drag distances.
     */
    private static final double EPSILON = 1E-6;
    private boolean visible = true;
    /**
     * -1 until setID assigns an id.
     */
    private long id = -1;
}
