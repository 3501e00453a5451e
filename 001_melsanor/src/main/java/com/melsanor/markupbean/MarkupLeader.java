package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.awt.Point;
import java.io.IOException;

/**
 * This class handles leaders, which consist of straight-line segments plus an
 * attached text box.
 */ 
class MarkupLeader extends MarkupPolyline 
{
	/**
	 * FORMAT_FLAG_OLD and FORMAT_FLAG_NEW share the value 1, but read() tests bit 1 with a mask
	 * while readLegacy() compares the whole int for equality, so the two checks can disagree when
	 * other bits are set.
	 */
	private static final int FORMAT_FLAG_OLD = 0x00000001;
	private static final int FORMAT_FLAG_NEW = 0x00000001;
	// Default width of block, relative to the textbox line height.
	static final double TEXT_WIDTH_RATIO = 6.0;

        // For leaders with text:
        private MarkupTextBox textBox = null;
        // The leader version.  If it's less than 4, the legacy
        // format is read.
        private transient int version = 4;
	// Bounding box drawing features:
	private PAN_CtlPoint[] bboxPoints = new PAN_CtlPoint[2];
	/**
	 * bboxRange.min and bboxRange.max are set to the same objects as bboxPoints[0] and
	 * bboxPoints[1], so translating a bboxPoints entry moves the range with it.
	 */
	private PAN_CtlRange bboxRange = new PAN_CtlRange();
	/**
	 * Picks which of the two bboxPoints corners a bounding-box drag moves. It is set by
	 * initBBoxPoints from the drag order and is always 0 or 1.
	 */
	private int bboxIndex = 0;
        /**
         * This is false until the first point event of a bounding-box drag. That first event only
         * records anchorPoint; each later event moves the box by the change since the previous
         * event.
         */
        private boolean anchorCaptured = false;
        private PAN_CtlPoint anchorPoint = null;

	/**
	 * Constructor.
	 */
	public MarkupLeader() 
        {
            textBox = null;
	}

	/**
	 * Constructor.
	 *
	 * @param spec The specifications for the entity.
	 */
	public MarkupLeader( MarkupEntitySpec spec ) 
        {
           // New leaders made from a spec default to version 4, so read() uses the current format
           // instead of readLegacy().
           this( spec, 4 );
	}

	/**
	 * Constructor with version.
	 *
	 * @param spec The specifications for the entity.
         * @param version The version.
	 */
	MarkupLeader( MarkupEntitySpec spec, int version )
        {
            super.setEntitySpec( spec );
            this.version = version;
            // The text box gets the same version as the leader, because the version decides how
            // the text box is persisted.
            textBox = new MarkupTextBox( spec, this.version );
	}

	/**
	 * Copy constructor.
	 *
	 * @param m The PAN-Markup entity to be copied.
	 */
	public MarkupLeader( MarkupLeader m ) 
        {
            super( m );
            this.version = m.version;
            // This assumes the source leader has a text box; a source with a null textBox throws
            // here.
            if( !m.textBox.isOldFormat() ) {
                textBox = new MarkupTextBox( m.textBox );
            } else {
                // Old-format text box: reset flip and rotation while
                // the text box is copied and placed.
                int flip = getMarkupBean().getFlip();
                // For an old-format copy, flip and rotation are cleared on the shared bean while
                // the box is placed. Afterwards they are put back, but only when they were
                // nonzero, so a zero value is never written back.
                if (flip != 0) 
                {
                    getMarkupBean().setFlip(0);
                }
                double angle = getMarkupBean().getRotationAngle();
                if (angle != 0) {
                    getMarkupBean().setRotationAngle(0.0);
                }
                textBox = new MarkupTextBox( m.textBox );

                // On an inverted page (negative page height), y grows downward. The rectangle's
                // min y is then the insertion y minus the height. For example, with insertion y =
                // 50 and height 12, the rectangle starts at y = 38.
                double yMax = textBox.getInsertionPoint().y;
                if( isPageInverted() ) {
                    yMax -= m.textBox.getRectangle().getHeight();
                }
                PAN_CtlRange rect = new PAN_CtlRange( new PAN_Rectangle(
                        textBox.getInsertionPoint().x,
                        yMax,
                        m.textBox.getRectangle().getWidth(), 
                        m.textBox.getRectangle().getHeight() ) );
                PAN_CtlPolygon pol = getControlPointsFromBoundingBox(rect);
                placeTextAt( textBox.getInsertionPoint(), pol );
                if (angle != 0)
                {
                    getMarkupBean().setRotationAngle(angle);
                }
                if (flip != 0)
                {
                    getMarkupBean().setFlip(flip);
                }
            }
	}

        public MarkupEntityImpl copyEntity()
        {
            return new MarkupLeader( this );
        }

	/**
	 * Sets this entity's specifications.
	 *
	 * @param spec The entity specifications.
	 */
	public void setEntitySpec( MarkupEntitySpec spec ) 
        {
            super.setEntitySpec( spec );
            // Created lazily, because the no-arg constructor leaves textBox null until a spec
            // arrives.
            if ( textBox == null ) {
                textBox = new MarkupTextBox( spec );
            }
            else {
                textBox.setEntitySpec( spec );
            }

            if ( spec instanceof LeaderSpec ) 
            {
                TextSpec textSpec;
                textSpec = ((LeaderSpec)spec).getTextSpec();
                // For a LeaderSpec, the embedded TextSpec replaces the leader spec on the text
                // box, so the text box keeps its own font and text settings.
                textBox.setEntitySpec( textSpec );
            }

            if ( spec instanceof LineSpec ) {
                // Line specs finish the polyline without more clicks.
                autoFinish = true;
            }
	}

	/**
	 * Set a new value for a certain specification.
	 *
	 * @param spec The specification.
	 * @param key The property.
	 */
	protected void applySpecChange( MarkupGraphicSpec spec, int key ) 
        {
            super.applySpecChange( spec, key );
            if( textBox != null ) {
                textBox.applySpecChange( spec, key );
            }
        }

        /**
         * Get the full set of entity specs.
         */
        public MarkupEntitySpec getFullEntitySpec()
        {
            TextSpec textSpec = null;
            if ( textBox != null )
            {
                // This copies the text box size into the leader spec before the full spec is
                // built. Line 177 dereferences textBox even when it is null, so a leader with no
                // text box throws there.
                spec.setTextWidth( textBox.spec.getTextWidth() );
                spec.setTextHeight( textBox.spec.getTextHeight() );
                textBox.getText();
            }
            textSpec = ( TextSpec )textBox.getFullEntitySpec();
            // Add line width to this
            textSpec.setLineWidth( this.spec.getLineWidth() );
            // must get full set of points for multisegment line first.
            PAN_CtlPolygon polygon = super.getEntityControlPoints();

            return new LeaderSpec( textSpec, polygon );
        }

        /**
         * Determine if the point is on the entity.
         *
         * @return   true or false
         */
        public boolean isEntityHit( PAN_CtlPoint point ) 
        {
            if( super.isEntityHit( point ) ) {
                return true;
            }
            boolean rc = false;
            // The textBox must be checked, if exists.
            if ( textBox != null )
            {
                // If the textBox got a transform, reverse the result
                PAN_CtlPoint boxPoint = point;
                Transform2D textTnf = textBox.getEntityTransform();
                if ( textTnf != null )
                {
                    Transform2D inverse = new Transform2D();
                    boxPoint = new PAN_CtlPoint();
                    if ( textTnf.inverse( inverse ) )
                    {
                        inverse.transform( point, boxPoint );
                    }
                    else
                    {
                        Messages.debugMsg( "MarkupLeader.isEntityHit:  transform inversion failed!" );
                    }
                }
                rc = textBox.isEntityHit( boxPoint );
            }
            return rc;
        }

        /**
         * See if the entity is in the bounds of the reference rectangle.
         */
        public boolean isEntityReached( PAN_CtlRange rect )
        {
            if( super.isEntityReached( rect ) ) {
                return true;
            }

            boolean rc = false;

            // Apply reverse transform to the range
            if ( textBox != null )
            {
                // Only the min and max corners are mapped back. Under a rotation, the mapped range
                // is an approximation of the rotated area.
                PAN_CtlRange boxRect = rect;
                Transform2D textTnf = textBox.getEntityTransform();
                if ( textTnf != null )
                {
                    Transform2D inverse = new Transform2D();
                    boxRect = new PAN_CtlRange();
                    if ( textTnf.inverse( inverse ) )
                    {
                        inverse.transform( rect.min, boxRect.min );
                        inverse.transform( rect.max, boxRect.max );
                    }
                    else
                    {
                        Messages.debugMsg( "MarkupLeader.isEntityReached:  transform inversion failed!" );
                    }
                }
                rc = textBox.isEntityReached( boxRect );
            }


            return rc;
        }

        /**
         * Returns the bounding rectangle for this entity.
         *
         * @return The bounding rectangle.
         */
        public PAN_CtlRange getEntityBoundingRect() 
        {
            PAN_CtlRange polyLineRange = super.getEntityBoundingRect();
            if( textBox != null ) {
                PAN_CtlRange textBoxRange = textBox.getEntitiesBoundingRect();
                if( textBoxRange != null ) {
                    if( polyLineRange == null ) {
                        polyLineRange = textBoxRange;
                    } else {
                        // The union is taken into the range returned by the superclass. This is
                        // safe only if that range is a fresh object.
                        polyLineRange.add( textBoxRange );
                    }
                }
            }
            return( polyLineRange );
        }

	/**
	 * Sets the bounding rectangle for this entity.
	 */
	public void setEntityBoundingRect( PAN_CtlRange r ) 
        {
            // A null rectangle is ignored without any change.
            if( r == null ) {
                return;
            }

            if( textBox == null ) {
                super.setEntityBoundingRect( r );
            } else {
                Messages.debugMsg( 100, 
                                   "MarkupLeader.setEntityBoundingRect(" + 
                                   r +")" );
                PAN_CtlPoint fact  = new PAN_CtlPoint();
                PAN_CtlPoint delta = new PAN_CtlPoint();
                // Scale and offset map the current combined bounds (line plus text) onto r. When
                // computeScale returns false, nothing is changed.
                if( computeScale( getEntityBoundingRect(), r, fact, delta ) ) {
                    Messages.debugMsg( 100, 
                                       "fact = " + fact + ", delta = " + delta );
                    PAN_CtlRange polyRange = super.getEntityBoundingRect();
                    if ( polyRange != null ) 
                    {
                        PAN_CtlRange newRange = new PAN_CtlRange( polyRange );
                        newRange.scaleAndTranslate( fact, delta );
                        resizePoints( newRange, polyRange );
                    }
                    // The text box is rescaled only when some axis scale differs from 1 by more
                    // than 0.0001, so a pure move skips it. After that, updateAnchor places it
                    // again by alignment.
                    if( ( Math.abs( fact.x - 1 ) > 0.0001 ) ||
                        ( Math.abs( fact.y - 1 ) > 0.0001 ) ) 
                    {
                        PAN_CtlRange textRange = textBox.getBoundingRect();
                        textRange.scaleAndTranslate( fact, delta );
                        textBox.setBoundingRect( textRange );
                    }
                    //  Keep the textBox in sync with the last point of the polygon.
                    updateAnchor( polygon.points[polygon.npoints-1] );
                }
            }
        }

	/**
	 * Sets the control points.
	 */
	public void setEntityControlPoints( PAN_CtlPolygon p ) 
        {
            super.setEntityControlPoints( p );
            // Update textbox
            syncTextAnchor();
	}

        /**
         * Sets the order for computing control points when they are
         * retrieved.
         */
        void setEntityOrder( int order )
        {
            initBBoxPoints( order );            
            // A new drag order starts a new drag, so the next bounding-box point event only
            // captures the anchor.
            anchorCaptured = false;
        }

        /**
         * Initializes the bounding box points.
         *
         * @param order The order in which the points are computed.
         */
        private void initBBoxPoints( int order ) 
        {
            // Assumes textBox is not null.
            PAN_Rectangle textRect = textBox.getRectangle();
            bboxPoints[0] = textRect.getMin();
            bboxPoints[1] = textRect.getMax();
            bboxRange.min = bboxPoints[0];
            bboxRange.max = bboxPoints[1];
            bboxIndex     = 0;
            // Orders 1 and 3 swap the x values of the corners, so the moved corner takes x from
            // the other side. Orders 4 and 7 move corner 0, and 5 and 6 move corner 1. Any other
            // value is logged and falls back to corner 0.
            switch( order ) {
            case 0:
                    bboxIndex = 0;
                    break;
            case 1:
                    bboxIndex = 0;
                    double temp = bboxPoints[0].x;
                    bboxPoints[0].x = bboxPoints[1].x;
                    bboxPoints[1].x = temp;
                    break;
            case 2:
                    bboxIndex = 1;
                    break;
            case 3:
                    bboxIndex = 1;
                    temp = bboxPoints[0].x;
                    bboxPoints[0].x = bboxPoints[1].x;
                    bboxPoints[1].x = temp;
                    break;
            case 4:
            case 7:
                    bboxIndex = 0;
                    break;
            case 5:
            case 6:
                    bboxIndex = 1;
                    break;
            default:
                Messages.debugMsg( 20,
                                   "MarkupLeader.initBBoxPoints: bad " +
                                   "bounding box cpoint index" );
                bboxIndex = 0;
                break;
            }
        }

        /**
         * Set all the control points for all the segments
         * associated with the entity.
         *
         * @param points The new points.
         * @param at The index of the segment.
         */
        protected void setEntityControlPoints( PAN_CtlPolygon points, int at )
        {
            // If at is < 0, then set either all points (global editing) or 
            // a single point (polypoint editing).
            if( at < 0 ) {
                updateLeaderPoints( points );
                // Adjust the topleft, bottomright based on old points.
                updateBoundsFromPolygon( points );
            } else if( ( at < 8 ) ) 
            {
                // Indices 0 to 7 are the text box's bounding-box control points. The one that
                // matches the alignment is the leader's anchor.
                if( at == getTextAlignmentIndex() ) {
                    //  User moved alignment point.
                    //  Previous code to align text based on the position 
                    //  of the anchor point is no longer supported.  
                    //  Just update anchor point.
                    updateAnchor( points.getPoint(at) );
                }
                else {
                    // User moved a bounding box point.  Apply change to bbox.
                    if( !anchorCaptured ) {
                        anchorCaptured = true;
                        // The first event of a drag is only recorded as the reference point.
                        // Nothing moves yet.
                        anchorPoint = points.getPoint(at);
                    } else {
                        PAN_CtlPoint newPoint = points.getPoint(at);
                        PAN_CtlPoint delta = new PAN_CtlPoint(
                                                  newPoint.x - anchorPoint.x,
                                                  newPoint.y - anchorPoint.y,
                                                  newPoint.z - anchorPoint.z );
                        moveBBoxPoint( delta, at );
                        // The reference advances each event, so every call applies only the step
                        // since the previous event.
                        anchorPoint = newPoint;
                    }
                }
            } else if( at == ( this.polygon.getNumPoints() + 7 ) ) {
                // A move collects a point with index = numpoints + 7
                updateAnchor( points.getPoint(at) );
            } else {
                // Use all points from polygon in setEntityControlPoints
                updateLeaderPoints( points );
            }
        }

	/**
	 * Sync up textbox and pol.points, using the passed-in
	 * value as the location of the last point of polygon.
	 * 
	 * @param p The point to place at the end of pol.points.
	 */
	private void updateAnchor(PAN_CtlPoint p) 
        {
            // Place the new anchor at the end of pol.points.
            polygon.points[polygon.getNumPoints()-1] = p;
            // Now keep the textbox in sync with that.
            // Get just the bounding box points to pass to placeTextAt...
            PAN_CtlPolygon pol = textBox.getControlPointsFromBoundingBox();
            // Moves the text box so that its alignment point lands on p.
            placeTextAt( p, pol );
	}

	/**
	 * Support old-style leaders, which always align the block's center
	 * to the last point.  Here, call getEntitySpec() to fish out
	 * the desired alignment setting.
	 * 
	 * @return True if we're centering blocks at leader's last point.
	 */
	private boolean isCenterCentered() 
        {
            // 4 = center-center alignment
            return ( getEntitySpec().getLeaderAlignment() == 4 );
	}
        
        /**
         * Returns true if the view is inverted (y points down).
         *
         * @return   true if the view is inverted, false otherwise
         */
        private boolean isPageInverted()
        {
            // A negative page height means an inverted view, with y pointing down.
            return ( getMarkupBean().getPageSize().height() < 0 );
        }
        
	/**
	 * Get the index of the control point which identifies which segment
	 * of the block is attached to the leader's last point.
	 * 
	 * @return The index of the block's attached segment.
	 */
	private int getTextAlignmentIndex() 
        {
            int index = -1;
            boolean view_inverted = isPageInverted();

		// When the view is inverted, top and bottom indices swap: 0 and 3, 1 and 2, 4 and 6. The
		// middle-row points 5 and 7 are unchanged. Center-center returns 8, which is not a real
		// control point. An unknown alignment returns -1.
		switch( getEntitySpec().getLeaderAlignment() ) {
		case 0: // top left
                    index = view_inverted ? 3 : 0;
                    break;
		case 1: // top center
                    index = view_inverted ? 6 : 4;
                    break;
		case 2: // top right
                    index = view_inverted ? 2 : 1;
                    break;
		case 3: // center left
                    index = 7;
                    break;
		case 4: // center center
                    index = 8;
                    break;
		case 5: // center right
                    index = 5;
                    break;
		case 6: // bottom left
                    index = view_inverted ? 0 : 3;
                    break;
		case 7: // bottom center
                    index = view_inverted ? 4 : 6;
                    break;
		case 8: // bottom right
                    index = view_inverted ? 1 : 2;
                    break;
                default:
                    Messages.debugMsg("MarkupLeader.getTextAlignmentIndex:  unrecognized alignment!");
                    break;
		}

		return index;
	}

	private String alignmentName(int index)
	{
		switch(index) {
		case 0:
			return "MRK_ALIGN_TOPLEFT";
		case 1:
			return "MRK_ALIGN_TOPCENTER";
		case 2:
			return "MRK_ALIGN_TOPRIGHT";
		case 3:
			return "MRK_ALIGN_CENTERLEFT";
		case 4:
			return "MRK_ALIGN_CENTERCENTER";
		case 5:
			return "MRK_ALIGN_CENTERRIGHT";
		case 6:
			return "MRK_ALIGN_BOTTOMLEFT";
		case 7:
			return "MRK_ALIGN_BOTTOMCENTER";
		case 8:
			return "MRK_ALIGN_BOTTOMRIGHT";
		}
		
		// Returns a fixed text for any index outside 0 to 8.
		return new String("Unrecognized alignment");
	}

        /**
         * Sets the control points associated only with the line portion of order.
         *
         * @param p The new points.
         */
        private void updateLeaderPoints( PAN_CtlPolygon p )
        {
	    // Skip the first 8 (bounding box) points; the rest are the leader points.
	    PAN_CtlPolygon temp = new PAN_CtlPolygon();
	    // Inputs with 8 or fewer points produce a leader made only from the anchor point, or from
	    // nothing when the alignment is center-center.
	    int n = p.getNumPoints();
	    for (int i=8; i<n; i++) temp.addPoint(p.getPoint(i));

	    // Unless the alignment is center-center, the point implied by the
	    // text box's alignment is not included in the polygon, so tack the
	    // alignpoint on the end...
	    if (!isCenterCentered()) temp.addPoint(getAnchorPoint());

	    // Unless the alignment is center-center, the last point is the text box's current anchor
	    // and not a point from p.
	    super.setEntityControlPoints( temp );
        }

        /**
         * Sets the bounds for the Leader
	 * Don't set super's bounds-- instead use bbox points and textbox
         */
        private void updateBoundsFromPolygon( PAN_CtlPolygon p )
        {
            // Construct a temporary polygon, of just the bbox point subset.
            PAN_CtlPolygon temp = new PAN_CtlPolygon( p.points, 8 );
	
	    // Extract the bounding-box points from that subset.
	    PAN_Rectangle rect = temp.getBounds();
	
	    // Init the textbox's rectangle with the array of 8 points
	    //  that define the bounding box.
	    setTextBounds( new PAN_CtlRange( rect.getMin(), rect.getMax() ) );
        }

        /**
         * Move one of the bounding-box points by a specified value.
         *
         * @param offset The amount to move.
         * @param at The index of the point to move.
         */
        private void moveBBoxPoint( PAN_CtlPoint offset, int at ) 
        {
            // Coerce the offset point to just the appropriate direction:
            // for points 4 and 6 only the y value of the offset is used,
            // for points 5 and 7 only the x value.

            switch(at) 
            {
		// Case 7 falls through to default, and this has the same effect as a break.
		case 4:
			offset.x = 0;
			break;
		case 6:
			offset.x = 0;
			break;
		case 5:
			offset.y = 0;
			break;
		case 7:
			offset.y = 0;
		default:
			break;
            }

            // The chosen corner is moved in place; bboxRange shares it, so passing bboxRange below
            // uses the moved corner.
            bboxPoints[ bboxIndex ].translate( offset );

            setTextBounds( bboxRange );
        }

	/**
	 * Set bounding rectangle for the text box.
	 * 
	 * @param r New box to use as textbox rectangle.
	 */
	private void setTextBounds( PAN_CtlRange r ) 
        {
            // Have to resort the bounding box pts before passing
            // to textbox, in case user inverts it by shifting
            // the point which was in the top left, into bot right.
            // Also it helps avoid hydrating textbox with negative sized bbox.
            PAN_CtlRange rect = new PAN_CtlRange( r );
            // The corners are sorted so that a drag that pulls one corner past the other still
            // gives the text box a rectangle with positive size.
            rect.sortpoints();
            textBox.setBoundingRect( rect );
	}
    
	/**
	 * Gets the point to which the box is attached.
	 * 
	 * @return The anchor point.
	 */
	private PAN_CtlPoint getAnchorPoint() 
        {
            PAN_CtlPolygon polygon = textBox.getControlPointsFromBoundingBox();
            return getAlignmentPoint( polygon );
        }

	/**
	 * Finds the point in a rectangle implied by the block's text alignment.
	 * 
	 * @param pol The control points on which to base the anchor point.
	 * @return The anchor point.
	 */
	private PAN_CtlPoint getAlignmentPoint(PAN_CtlPolygon pol) 
        {
            // Which control point is the anchor?  (Which is on the polyline?)
            int i = getTextAlignmentIndex();
            PAN_CtlPoint p = new PAN_CtlPoint();

            // For center-center (index 8), the anchor is the midpoint between points 0 and 2. For
            // example, (0,0) and (10,4) give (5,2).
            if ( i >= 0 && i < 8 ) {
                //  Special cases, like centercentered, are handled below!
                p = pol.getPoint(i);
            }
            else if ( i == 8 ) {
                // Special case for centercentered...
                PAN_CtlPoint p1 = pol.getPoint(0);
                PAN_CtlPoint p2 = pol.getPoint(2);
                p = new PAN_CtlPoint(
                     (p1.getX()+p2.getX())/2.0, 
                     (p1.getY()+p2.getY())/2.0 );
            } else {
                // Fall back to an old-style leader, attached to topleft...
                Messages.debugMsg("MarkupLeader.getTextAlignmentPoint:  bad alignment index! (Default to top-left)");
                // An unknown alignment (index -1) falls back to point 0.
                p = pol.getPoint(0);
            }

            // Now apply any transform that may exist for the textBox.
            Transform2D textTnf = textBox.getEntityTransform();
            if ( textTnf != null )
            {
                // Transforms p in place. This is safe because p was taken from a copy of the
                // polygon or created new here.
                textTnf.transform( p, p );
            }

            return p;
	}

    /**
     * This returns an array of polygons (of control points). The first element in this 
     * array is the polygon for this entity, and each succeeding element is the 
     * polygon for a subentity.
     */
    public PAN_CtlPolygon[] getEntityAndChildControlPoints() 
    {
        // Slot 0 holds this entity's untransformed points, followed by one slot per child.
        PAN_CtlPolygon[] listOfPolygons = new PAN_CtlPolygon[ getChildCount() + 1 ];

        // Start with control points for primary entity
        listOfPolygons[0] = collectControlPoints(false);

        // For each child...
        for( int i = 0; i < getChildCount(); i++ ) {
            // Add control points for child.
            listOfPolygons[i+1] = getChildControlPoints( i );
        }

        return( listOfPolygons );
    }

	public PAN_CtlPolygon getEntityControlPoints() 
        {
            return collectControlPoints(true);
	}

	private PAN_CtlPolygon collectControlPoints( boolean asPainted )
        {
            PAN_CtlPolygon polygon = null;

            if ( textBox != null )
            {
                // The textBox control points are the bounding box cpoints
                polygon = textBox.getControlPointsFromBoundingBox();
                //  If there's a transform, apply it.
                Transform2D tf = textBox.getEntityTransform();
                // Only the as-painted view applies the text box transform.
                if( tf != null && asPainted == true ) {
                    tf.transform( polygon, polygon );
                }
            }
            else {
                polygon = new PAN_CtlPolygon();
            }

            // Add polyline controlpoints, if any...
            // If centerCentered, all of them.
            if( isCenterCentered() ) {
                polygon.addPolygon( super.getEntityControlPoints() );
            }
            else {
                //  In other cases, skip the last point of the polygon, because
                //  that point is already represented by the textBox bbox.
                PAN_CtlPolygon temp = super.getEntityControlPoints();
                // The last line point is left out because it matches the text box's alignment
                // point that is already in the list. If there are no line points, this yields a
                // count of -1.
                polygon.addPolygon( new PAN_CtlPolygon( temp.points, temp.npoints - 1 ) );
            }

            return( polygon );
	}

	/**
	 * Syncs textBox insertion point with last point of pol.points.
	 */
	private final void syncTextAnchor() 
        {
            // An empty polygon gives -1, so nothing is synced.
            int nLastPoint = polygon.npoints - 1;
            if( nLastPoint >= 0 ) {
                if( textBox != null ) {
                    PAN_CtlPoint pt = polygon.points[nLastPoint];
                    textBox.setInsertionPoint( pt );
                }
            }
	}

        protected void notifyCreationSucceeded()
        {
            // Nothing is placed unless at least one segment exists, that is, two or more points.
            spec.getMarkupBean().removeCapturedListeners();
            // Only place the text box after a segment has been drawn.
            if ( textBox != null && polygon.npoints > 1 )
            {
                // First we have to establish the start point
                // of the text box. That is the end of the polyline
                PAN_CtlPoint pt = new PAN_CtlPoint( 
                        polygon.points[ polygon.npoints - 1 ] );
                textBox.setInsertionPoint( pt );
                // Explicitly leave plainText as ""
                try
                {
                    textBox.initFromText( spec, "");
                    // Determine the bounding box
                    PAN_Rectangle rec = 
                        new PAN_Rectangle( textBox.getEntityBoundingRect() );
                    // The new text box width is 6 times its line height. For example, a height of
                    // 10 gives a width of 60.
                    rec.setFrame( rec.getX(), rec.getY(), 
                            TEXT_WIDTH_RATIO * rec.getHeight(), rec.getHeight() );
                    PAN_CtlRange recr = new PAN_CtlRange( rec );
                    textBox.setEntityBoundingRect( recr );
                    //  Reset the textbox position so that the leader
                    //  doesn't persist any text alignment offset...
                    PAN_CtlPolygon bboxPol = textBox.getControlPointsFromBoundingBox();
                    placeTextAt( pt, bboxPol );
                    textBox.setTextFlip( getMarkupBean().getFlip() );
                    spec.setFlip( textBox.getTextFlip() );
                    super.notifyCreationSucceeded();
                    getMarkupBean().setCursorPoint( (Point)null );
                }
                catch( Exception ex )
                {
                    ex.printStackTrace();
                    // Any failure while setting up the text box cancels the creation, and the
                    // stack trace is printed.
                    notifyCreationAborted();
                }
            }
        }

	/**
	 * Place the text box so that its alignment point lies on the
	 * given point.
	 */
	private void placeTextAt( PAN_CtlPoint inPoint, PAN_CtlPolygon bboxPol ) 
        {
            // Get point implied by the alignment setting
            PAN_CtlPoint smoothAlignPoint = getAlignmentPoint( bboxPol );

            // Compute offset to translate to the right place.
            PAN_CtlPoint pt = textBox.getInsertionPoint().offset( smoothAlignPoint );

            // Make a copy of the passed-in point (don't want the caller
            //  responding to translate() in its own space).
            PAN_CtlPoint copy = new PAN_CtlPoint( inPoint );

            // The delta from the alignment point to the insertion point is added to a copy of
            // inPoint, so the caller's point is never changed.
            pt = copy.translate( pt );

            // Now place the textBox where it goes.
            textBox.setInsertionPoint( pt );
	}

        /**
         * Returns true if this entity is fireable.
         *
         * @return   true or false
         */
        public boolean isFireable()
        {
            return true;
        }

        /**
         * Default firing action for this entity.
         *
         * @return   true if entity can fire by default
         */
        public boolean defaultFire()
        {
            boolean wasHandled = false;

            if ( textBox != null )
            {
                wasHandled = textBox.defaultFire();
            }

            return wasHandled;
        }

	/**
	 * Test for XOR capability.  Consult textbox if poss.
	 */
	public boolean isEntityXorable() 
        {
            // If textBox exists, get XOR status from that.
            if( textBox != null ) {
                return textBox.isXorable();
            }
            else {
                return true;
            }
	}

        /**
         * Draws the entity.
         */
        public void drawShape( CGraphics2D gfx )
        {
            PAN_Rectangle r = null;

            // A leader with a text box in the old persistence format 
            // is drawn separately.
            if( ( textBox ==  null ) || ( !textBox.isOldFormat() ) ) 
            {
                if( textBox != null && textBox.hasPane() ) 
                {
                    Transform2D xform = 
                        textBox.getEntityTransform();
                    Transform2D ctm = null;
                    if ( xform != null )
                    {
                        // Before textBox.drawShape() is called
                        // apply textbox transform to graphics context
                        ctm = gfx.getTransform();
                        xform.applyTransform( ctm );
                        gfx.setTransform( xform );
                    }
                    textBox.drawShape( gfx );                    
                    if ( ctm != null )
                    {
                        gfx.setTransform( ctm );
                    }
                    // Keep the last leader point on the text box's anchor.
                    if(  polygon.npoints >= 2 ) 
                    {
                        // The last leader point is moved onto the text box anchor on every draw,
                        // so the line follows a box that has moved or resized.
                        polygon.points[
                            polygon.getNumPoints() - 1].setPoint( 
                                getAnchorPoint() );
                    }
                    r = new PAN_Rectangle( 
                         textBox.getEntitiesBoundingRect() );
                }
                // With no text box pane, r stays null.
                drawLeader( gfx, polygon, r );
            }
            else
            {
                // Leader in old persistence format combines
                // entire leader shape with textfield. Do not
                // draw textfield as regular child of leader algorithm.
                drawOldFormat( gfx );
            }
        }

        /**
         * Draw an entity in the old format.
         *
         * @param   gfx  the graphics context
         */
        private void drawOldFormat( CGraphics2D gfx )
        {
            PAN_Rectangle r = null;

            if ( textBox != null &&
                 textBox.getText() != null && 
                 textBox.getText().trim().length() > 0 ) 
            {
                r = new PAN_Rectangle( textBox.getEntitiesBoundingRect() );
            }
            drawLeader( gfx, polygon, r );

            // Draw textbox if there is one.
            if( textBox != null ) {
                textBox.drawShape( gfx );
            }
        }


        /**
         * Draws the leader portion (use by editing) including the arrow shape.
         *
         * @param   gfx      the graphics context
         * @param   polygon  the polygon describing the leader
         * @param   r        The bounding rectangle for leader and it's text.
         */
        protected void drawLeader( CGraphics2D gfx, PAN_CtlPolygon polygon ,
                                   PAN_Rectangle r )
        {
            double arrowSize = getArrowSize( gfx, getEntitySpec() , getEntityLineWidth() );

            gfx.drawPolyline( 
                polygon, r, true, false, arrowSize );
        }

        /**
         * Returns the tooltip text for the given index, taken from the text box.
         */
        public String getTooltipText( int index ) 
        {
            return textBox.getTooltipText( index );
        }

        /**
         * Returns the id for this type of entity.
         *
         * @return   the entity type
         */
        public int getEntityType()
        {
            return 25;
        }

        /**
         * Returns the UDE dll name
         *
         * @return   the UDE name
         */
        public String getUDEName()
        {
            return "ude_lder.dll";
        }

        /**
         * Loads the entity data from the input stream.
         *
         * @param stream the input stream.
         * @exception IOException if problems arise.
         */
        public void read( ConvertedInputStream stream )
            throws IOException
        {
            // Versions below 4 use the legacy layout, which stores plain text and a font spec
            // instead of rich text.
            if ( version < 4 )
            {
                // Old format is kept as is.
                readLegacy( stream );
            }
            else
            {
                // Read in persistence format for embedded rich text
                int iFormat = stream.readInt();
                boolean oldFormat = ( ( iFormat & FORMAT_FLAG_OLD ) == FORMAT_FLAG_OLD );
                byte[] rtfTextBytes = MarkupTextBox.readRtfBytes( stream );
                CFont f = MarkupTextBox.fontFromRtf( rtfTextBytes );
                if( !MarkupTextBox.canDisplay( 
                        f, MarkupTextBox.textFromRtf( rtfTextBytes ) ) ) 
                {
                    f = MarkupTextBox.substituteFont( f );
                }
                // A font that cannot show the stored text is replaced before it goes into the
                // spec.
                spec.setFont( f );
                // Read in the reference point and the text rectangle.
                PAN_CtlPoint refPoint = stream.readPoint();
                PAN_CtlPoint tlPoint = stream.readPoint();
                PAN_CtlPoint brPoint = stream.readPoint();
                // Read in the stream for the leader entity
                super.read( stream );
                // bottom center
                int alignment = 7;
                // Old-format text boxes are rebuilt at the reference point with bottom-center
                // alignment (7). The saved rectangle corners are ignored.
                if ( oldFormat )
                {
                    spec.setBoundingBoxVisible( false );
                    textBox = MarkupTextBox.createFromRtf( spec, version,
                                    refPoint, alignment, rtfTextBytes );
                }
                else
                {
                    if ( textBox == null )
                    {
                        textBox = new MarkupTextBox( spec, version );
                    }
                    // The width is measured from the saved corners. For example, a top-left x of 5
                    // and a bottom-right x of 65 give a width of 60.
                    double width = brPoint.getX() - tlPoint.getX();
                        textBox.loadFromRtf( tlPoint, rtfTextBytes, width );
                }
            }
        }

        /**
         * Read legacy leader entities, that do not use an embeded textblock.
         *
         * @param stream the input stream.
         * @exception IOException if an I/O problems occur.
         */
        private void readLegacy( ConvertedInputStream stream )
            throws IOException
        {
            int iFormat = stream.readInt();
            // Leader uses full font specs
            readFont( stream );

            String text = readString( stream );
            PAN_CtlPoint position = stream.readPoint();

            // Read in the stream for the leader entity
            super.read( stream );

            // Set default values (top left)
            short leaderAlignment = 0;
            // Only a format value of exactly 1 carries an alignment short after the polyline data.
            // Otherwise the alignment is 0, which is top-left.
            if ( iFormat == FORMAT_FLAG_NEW )
            {
                leaderAlignment = stream.readShort();
            }
            spec.setLeaderAlignment( leaderAlignment );
            spec.setBoundingBoxVisible( false );
            textBox = MarkupTextBox.createFromText( 
                spec, version, 
                position, leaderAlignment, spec.getFont(), text );
        }

	/**
	 * Writes data to the output stream.
	 *
	 * @param stream the output stream.
	 * @exception IOException if problems arise.
	 */
	public void write( ConvertedOutputStream stream )
	    throws IOException
	{
                int iFormat = 0;
                if ( textBox.isOldFormat() )
                {
                    iFormat |= FORMAT_FLAG_OLD;
                }
                // Write out an integer containing various flags
                stream.writeInt( iFormat );
                // Now write the textBox as rtf
                textBox.writeRtf( stream );
                // Write out the position of the leader origin
                PAN_CtlPoint pt = polygon.points[polygon.getNumPoints()-1];
                // The reference point saved is the last polyline point, which is the text anchor.
                stream.writePoint(pt);
                // Now, write out the rectangle
                if ( textBox.isOldFormat() )
                {
                    // Dummy placeholders
                    stream.writePoint( pt );
                    stream.writePoint( pt );
                }
                else
                {
                    PAN_CtlRange r = new PAN_CtlRange( textBox.getRectangle() );
                    // On an inverted page the y values are swapped so the saved corners are in
                    // top-left and bottom-right order.
                    if ( isPageInverted() ) r.swapY();
                    stream.writePoint( r.min );
                    stream.writePoint( r.max );
                }
                // Finish with writing the leader entity controls...
                super.write(stream);
	}


	/**
	 * If appropriate, return value.  If not, no violence.
	 * 
	 * @return True if the text box can be rotated, false if unavailable.
	 */
	public boolean isRotationEnabled() 
        {
            if ( textBox != null ) {
                return textBox.isRotationEnabled();
            }
            return false;
	}
        
	/**
	 * If appropriate, return value.  If not, no violence.
	 * 
	 * @return Current rotation angle as doubleValue, or 0.0 if unavailable.
	 */
	public double getRotationAngle() 
        {
            double angle = 0.0;
            if ( textBox != null ) {
                angle = textBox.getRotationAngle();
            }
            return angle;
	}

	/**
	 * If appropriate, set value.  If not, no violence.
	 * 
	 * @param angle Angle to rotate this entity; ignored if n/a.
	 */
	public void setRotationAngle( double angle ) 
        {
            if ( textBox != null ) {
                textBox.setRotationAngle( angle );
            }
	}

        /**
         * Called while retrieving the interactor type
         *
         * @return The bounding box's visibility setting.
         */
        public Boolean getBoundingBoxVisibility( MarkupGraphicSpec spec ) 
        {
            return new Boolean( spec.isBoundingBoxVisible() );
        }

        /**
         * Called while retrieving the text alignment.
         *
         * @return Specification of the text alignment.
         */
        public Integer getLeaderAlignment( MarkupGraphicSpec spec ) 
        {
            return new Integer( spec.getLeaderAlignment() );
        }

        /**
         * Called while retrieving the flip.
         *
         * @return The flipping code.
         */
        public Integer getEntityFlip( MarkupGraphicSpec spec ) 
        {
            Integer flip = null;
            if ( textBox != null ) {
                flip = textBox.getEntityFlip( textBox.getEntitySpec() );
            }
            return flip;
        }

        /**
	 * Sets selection syntax.
	 *
	 * @param selected True means we're setting selection ON.  False clears it.
	 */
	public void setSelected( boolean selected ) 
        {
            super.setSelected( selected );

            // Clear the text box selection as well.
            if ( !selected && textBox != null) 
            {
                textBox.setSelected( false );
            }
	}

	/**
	 * Consults the text box, if any.
	 * 
	 * @return True if it's wiser to draw self than use setXor().
	 */
	boolean isCustomDraw() 
        {
            boolean custom = false;
            if ( textBox != null ) 
            {
                custom = textBox.isCustomDraw();
            }
            return custom;
	}
        
	void onLayoutChanged()
	{
            if ( textBox != null )
            {
                textBox.onLayoutChanged();
            }
        }

	/**
	 * Overrides the default version in MarkupEntityImpl.
	 * 
	 * @return False.
	 */
	boolean isCopyAllowed() 
        {
            // Leaders always refuse the default copy.
            return( false );
	}


};
