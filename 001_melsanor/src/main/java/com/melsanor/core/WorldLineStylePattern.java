package com.melsanor.core;

// A line style pattern described by an array of lengths; valid when none is negative.
//
class WorldLineStylePattern implements LineStylePattern {
	private final PAN_Ctl3DLineStyle style;
	private double[] lengths = null;

	WorldLineStylePattern(PAN_Ctl3DLineStyle style) {
		this.style = style;
	} /* WorldLineStylePattern() */

	WorldLineStylePattern(PAN_Ctl3DLineStyle style, double[] lengths) {
		this.style = style;
		this.lengths = lengths;
	} /* WorldLineStylePattern() */

	/**
	 * Null lengths are invalid. An empty array and zero lengths are valid, and NaN passes because
	 * it is never less than zero.
	 */
	public boolean isValid() {
		if ( this.lengths == null ) {
			return false;
		} /* endif */
		for (int i = 0; i < this.lengths.length; i++) {
			if ( this.lengths[i] < 0.0 ) {
				return false;
			} /* endif */
		} /* endfor */
		return true;
	} /* isValid() */

	/**
	 * Returns the stored array itself; changes made through it alter what isValid reports.
	 */
	// no dash lengths draw a solid line
	public boolean isSolid() {
		return ( this.lengths == null || this.lengths.length == 0 );
	} /* isSolid() */

	final double[] getLengths() {
		return this.lengths;
	} /* getLengths() */
} /* class WorldLineStylePattern */
