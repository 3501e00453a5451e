package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryProvider;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.util.Messages;

/**
 * Implementation of VueEntityInfo.
 *
 */

class EntityInfo
		implements VueEntityInfo
{

	private VueEntity2 owner = null;
	private PAN_CtlRange boundingBox = null;
	private PAN_CtlRange secondaryBox = null;
	private PAN_CtlRange markupBox = null;


	EntityInfo( VueEntity2 owner )
	{
		if( owner == null )
		{
			Messages.error( "Can't create entity info object..." );

			throw new IllegalArgumentException( "Invalid owner entity!!!" );
		}

		this.owner = owner;
	}


	EntityInfo( VueEntity2 owner, PAN_CtlRange bBox )
	{
		this( owner );
		setInitialBox( bBox );
	}


	/// BOUNDING BOX METHODS

	/**
	 * Returns a tight bounding box for the entity (or the whole model), without PMI markups.
	 */
	public PAN_CtlRange getBoundingBox( PAN_CtlRange result )
	{
		// Configurations have no box, so this returns null. Markups are left out and the secondary
		// box may be added.
		return (Vue3DUtil.isConfiguration(owner) ? null : computeBox(result, true, false, null));
	}


	/**
	 * Computes and returns a bounding box for the entity (or the whole model) with PMI markups
	 * included, falling back to the box without them.
	 */
	public PAN_CtlRange computeBoundingBox( PAN_CtlRange result, TextRenderStyle textRenderStyle )
	{
		if( Vue3DUtil.isConfiguration( owner ) )
			return null;
		
		// Tries the box with markups first. Only a null result falls back to the box without them.
		PAN_CtlRange bbox = computeBox( result, true, true, textRenderStyle ); // compute entity bbox with PMI Markups included.
		if( bbox != null )
			return bbox;
		return computeBox( result, true, false, textRenderStyle ); // compute entity bbox with PMI Markups excluded.
	}


	/**
	 * Returns a tight bounding box for the entity (or the whole model).
	 * This is called internally by other methods, and allows including the Markup Bbox as well.
	 * @param result A bounding box to be used as the return value of the operation or null.
	 * @return The bounding box or null if there is none.
	 */
	PAN_CtlRange computeBox( PAN_CtlRange result, boolean allowSecondaryBox, boolean markupAnnosAllowed, TextRenderStyle textRenderStyle )
	{
		if( Vue3DUtil.isConfiguration( owner ) )
			return null;

		PAN_CtlRange bbox = null, top = null, second = null;
		VueModel2 vu = owner.getModel();

		// Get the default render style if none is set.
		if( textRenderStyle == null )
		{
			textRenderStyle = TextRenderStyle.fromStyle( vu.getSettings().getPmiTextRenderingStyle() );
		}

		// load the owner first if that has not been done yet
		boolean needsLoad = !owner.isLoaded();

		// Loading fills in the geometry and the boxes stored here, so it must run before they are
		// read below.
		if( needsLoad )
		{
			owner.load( vu, allowSecondaryBox, textRenderStyle );
		}

		Geometry geom = owner.getGeometry();
		// Type 5 is handled as a GeometryProvider, and type 6 never queries its geometry box. The
		// meaning of these numbers is not shown here.
		boolean provider = owner.getType() == 5;

		top = boundingBox;
		// Markup mode swaps the secondary box for the markup box. Only one of the two is ever
		// added.
		second = markupAnnosAllowed ? markupBox : secondaryBox;

		if( geom != null )
		{
			if( vu.useGeometryBox( owner ) )
			{
				if( provider )
				{
					GeometryProvider pro = (GeometryProvider )geom;
					if( pro.isEmpty())
					{
						// don't query geom info if marked as empty
						bbox = null;
					}
					else
					{
						// Holds the provider's lock while it computes its box.
						synchronized( pro )
						{
							bbox = pro.getBoundingBox( result, textRenderStyle, markupAnnosAllowed );
						}
					}
				}
				else if (owner.getType() != 6)
				{
					bbox = geom.getBoundingBox( result );
				}

				if( bbox == null )
				{
					bbox = top != null ? new PAN_CtlRange( top ) : null;
				}

				if( bbox != null )
				{
					// The secondary box is added to bbox itself. The stored initial box is copied
					// first, so it is not changed in place.
					if( vu.includeSecondaryBox( owner ) && second != null )
						bbox.add( second );

					if( result == null )
						result = new PAN_CtlRange( bbox );
					else
						result.setRange( bbox );

					return result;
				}
			}
		}

		// without a geometry box, fall back to the second box or
		// the initial box; for the model itself, make sure the box
		// is large enough to see the model.
		{
			bbox = second != null ? second : top;

			// For the model itself, an empty or missing box is expanded by the width of the
			// HUNDRED range, so the view still has a visible extent.
			if( ( bbox == null || bbox.isEmpty( true )) && vu == owner )
			{
				if( bbox == null )
					bbox = new PAN_CtlRange();
				// When bbox is the stored second or initial box, this expands that stored box in
				// place.
				bbox.expandAdd( PAN_CtlRange.HUNDRED.width() );
			}
		}

		if( bbox == null )
		{
			result = null;
		}
		else if( result == null )
		{
			result = new PAN_CtlRange( bbox );
		}
		else
		{
			result.setRange( bbox );
		}

		return result;
	}


	/**
	 * Reuses the existing box object when there is one, so outside references to it see the new
	 * range.
	 */
	void setInitialBox( PAN_CtlRange value )
	{
		if( value == null )
			boundingBox = null;
		else if( boundingBox == null )
			boundingBox = new PAN_CtlRange( value );
		else
			boundingBox.setRange( value );
	}


	public PAN_CtlRange getInitialBoundingBox( PAN_CtlRange result )
	{
		if( boundingBox == null )
			result = null;
		else if( result == null )
			result = new PAN_CtlRange( boundingBox );
		else
			result.setRange( boundingBox );

		return result;
	}


	void setSecondaryBox( PAN_CtlRange value )
	{
		if( value != null )
			secondaryBox = new PAN_CtlRange( value );
		else
			secondaryBox = null;
	}


	void setMarkupBox( PAN_CtlRange box )
	{
		if( box != null )
			markupBox = new PAN_CtlRange( box );
		else
			markupBox = null;
	}


	VueEntity2 getOwner()
	{
		return owner;
	}

}
