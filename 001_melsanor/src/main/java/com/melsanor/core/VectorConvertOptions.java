package com.melsanor.core;

public class VectorConvertOptions extends ConvertOptions2D
{
	static final long serialVersionUID = -5112593429609679262L;	// Class version ID.

	public static final double DEFAULT_WIDTH   = 10.5;    // width in default units (inches)
	public static final double DEFAULT_HEIGHT  = 8;       // height in default units (inches)
	public static final double DEFAULT_STEPS   = 1016;    // steps per inch in default units (inches)

	/**
	* The Pen properties (eg. width) object.
	*/
	private Pen[] pens = null;

	public Object getPens() { return this.pens; }
	public void setPens(Object value) {
		if (value instanceof Pen[])
			this.pens = (Pen[]) value;
	}
	
	/**
	 * Width and height are multiplied by the factor and steps per inch divided by it, rounded to
	 * two places. Inches to millimetres: 10.5 becomes 266.7 and 1016 steps becomes 40.0.
	 */
	public void setUnits(int newUnits)
	{
		// Compute conversion factor (1 = inches, 2 = millimetres).
		double factor = 1.0;
		// Any other pair of units, including no change, keeps factor 1, so only the rounding
		// applies.
		if (getUnits() == 1 && newUnits == 2)
			factor = 25.4;
		else if (getUnits() == 2 && newUnits == 1)
			factor = 1/25.4;

		// Convert model units from current units to new units and store with two-place accuracy.
		setWidth((Math.round(getWidth() * factor * 100))/100.0);
		setHeight((Math.round(getHeight() * factor * 100))/100.0);
		setStepsPerInch((Math.round(getStepsPerInch() / factor * 100))/100.0);
		super.setUnits(newUnits);
	}
}
