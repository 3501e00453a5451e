package com.melsanor.core;

// A line style pattern described by a mode and a width.
//
class PixelLineStylePattern implements LineStylePattern {
	private final PAN_Ctl3DLineStyle style;
	private short mode = 0;
	private byte width = 0;

	PixelLineStylePattern(PAN_Ctl3DLineStyle style) {
		this.style = style;
	} /* PixelLineStylePattern() */

	PixelLineStylePattern(PAN_Ctl3DLineStyle style, short mode, byte width) {
		this.style = style;
		this.mode = mode;
		this.width = width;
	} /* PixelLineStylePattern() */

	/**
	 * The 0xFFFF mask reads mode as an unsigned 16-bit value; any stipple mode with a bit set is
	 * valid, so only the default of 0 is not.
	 */
	public boolean isValid() { return ((this.mode & 0xFFFF) != 0); } /* isValid() */

	// all 16 bits of the stipple mode set draw a solid line
	public boolean isSolid() { return ((this.mode & 0xFFFF) == 0xFFFF); } /* isSolid() */

	final byte getWidth() { return this.width; } /* getWidth() */

	final short getMode() { return this.mode; } /* getMode() */
} /* class PixelLineStylePattern */
