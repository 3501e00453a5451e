/*
 * Holds one primitive's render mode, its allowed modes as a bit mask, a ratio, a fill color and an
 * optional reference point, either reset to defaults or loaded from a property map. Modes are
 * single bits that combine into masks, and the query methods test either the current mode or the
 * allowed mask against groups of bits. The reference point is handed out only while its validity
 * flag is set.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;

import java.util.Map;

/**
 * Encapsulates rendering attributes.
 * @see Primitive
 */
public class RenderSettings
{
	/**
	 * Current mode.
	 */
	private int mode;

	/**
	 * All render modes permitted by this
	 * primitive.
	 */
	private int allowedModes;

	/**
	 * Render mode ratio.
	 */
	private double ratio;

	/**
	 * Fill color.
	 */
	private int fillColor;

	/**
	 * Owned instance that copyFrom writes into; loadFrom replaces it with the object found in the
	 * map.
	 */
	private PAN_CtlPoint referencePoint = new PAN_CtlPoint();

	private boolean referencePointValid = false;

	/**
	 * Default fill color set by reset and by loadFrom when no color key is present.
	 */
	public static final int NO_COLOR = -1;

	public static final int COLOR_INHERIT = -2;

	public static final int MODE_SURFACE = 0x1;

	public static final int MODE_WIRE    = 0x2;

	public static final int MODE_SHADED  = 0x4;

	public static final int MODE_HIDDEN  = 0x8;

	/**
	 * All four mode bits together: 0x1 | 0x2 | 0x4 | 0x8 = 0xf.
	 */
	public static final int MODE_ALL     = 0xf;

	public static final String KEY_DEFAULT
		= "RenderModeDefault";

	public static final String KEY_ALLOWED
		= "RenderModeAllowed";

	public static final String KEY_RATIO
		= "RenderModeRatio";

	public static final String KEY_FILL_COLOR
		= "RenderModeFillColor";

	public static final String KEY_REFERENCE_POINT
		= "RenderModeReferencePoint";

	public static final String KEY_REFERENCE_POINT_VALID
		= "RenderModeReferencePointValidity";

	/**
	 * Creates a new object from the bare minimum.
	 */
	public RenderSettings(int mode)
	{
		reset(mode);
	}

	/**
	 * Restores defaults for everything but the mode given; the reference point is only marked
	 * invalid, not cleared.
	 */
	public void reset(int mode)
	{
		this.mode = mode;
		allowedModes = MODE_ALL;
		ratio = 1.0;
		fillColor = NO_COLOR;
		referencePointValid = false;
	}

	/**
	 * Creates a new object from a hash map.
	 * @see #loadFrom
	 */
	public RenderSettings(Map properties)
	{
		loadFrom(properties);
	}

	/**
	 * Loads the settings from a hash map.
	 */
	public void loadFrom(Map properties)
	{
		Object obj;
		obj = properties.get(KEY_DEFAULT);
		// Absent keys fall back to defaults; present values must be of the cast type or a
		// ClassCastException is thrown.
		mode = (obj == null) ? MODE_SURFACE : ((Integer)obj).intValue();
		obj = properties.get(KEY_ALLOWED);
		allowedModes = (obj == null) ? MODE_ALL : ((Integer)obj).intValue();
		obj = properties.get(KEY_RATIO);
		ratio = (obj == null) ? 1.0 : ((Double)obj).doubleValue();
		obj = properties.get(KEY_FILL_COLOR);
	    fillColor = (obj != null) ? ((Integer)obj).intValue() : NO_COLOR;
		obj = properties.get(KEY_REFERENCE_POINT_VALID);
		// A missing validity key counts as invalid, and the point is read from the map only when
		// valid.
		referencePointValid = (obj != null) && ((Boolean)obj).booleanValue();
		if (referencePointValid)
			referencePoint = (PAN_CtlPoint)properties.get(KEY_REFERENCE_POINT);
	}

	/**
	 * Copies the attributes of another settings object.
     * @param other settings to use.
	 */
	public void copyFrom(RenderSettings other)
	{
		this.mode = other.mode;
		this.allowedModes = other.allowedModes;
		this.ratio = other.ratio;
		this.fillColor = other.fillColor;
		this.referencePointValid = other.referencePointValid;
		// The point is copied into this object's own instance rather than shared, and only when it
		// is valid.
		if (referencePointValid)
			referencePoint.setPoint(other.referencePoint);
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public int getAllowedModes()
	{
		return allowedModes;
	}

	public double getRatio()
	{
		return ratio;
	}

	public int getFillColor()
	{
		return fillColor;
	}

	/**
	 * True when any bit overlaps; with allowedModes 0x3, MODE_SHADED (0x4) gives 0x4 & 0x3 = 0, so
	 * false.
	 */
	public boolean isAllowed(int mode)
	{
		return ((mode & allowedModes) != 0);
	}

	/**
	 * Returns true if attributes correspond to
	 * any shaded mode.
	 */
	public boolean isShaded()
	{
		return ((mode & (MODE_SHADED | MODE_HIDDEN)) != 0);
	}

	public boolean allowsShading()
	{
		return (isAllowed(MODE_SHADED) || isAllowed(MODE_HIDDEN));
	}

	public boolean allowsFill()
	{
		return (isAllowed(MODE_SURFACE) || isAllowed(MODE_WIRE));
	}

	/**
	 * Tests the current mode, unlike allowsFill and allowsShading, which test the allowed mask.
	 */
	public boolean allowsOutline()
	{
		return ((mode & (MODE_WIRE | MODE_HIDDEN)) != 0);
	}

	public PAN_CtlPoint getReferencePoint()
	{
		return (referencePointValid) ? referencePoint : null;
	}
}
