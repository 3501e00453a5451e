/*
 * Holds a line width and one dash pattern, which is either pixel-space or world-space. setPixel
 * and setWorld each replace both the pattern and the width. The pattern getters check which kind
 * is stored and throw NoSuchFieldException for the other kind.
 */
package com.melsanor.core;

public class PAN_Ctl3DLineStyle {
	
	private byte             lineWidth = (byte)0;
	private LineStylePattern pattern   = null;

	public PAN_Ctl3DLineStyle() {
	}
	public PAN_Ctl3DLineStyle(short pixelPattern, byte pixelScale, byte lineWidth) {
		setPixel(pixelPattern, pixelScale, lineWidth);
	}
	public PAN_Ctl3DLineStyle(double[] worldPattern, byte lineWidth) {
		setWorld(worldPattern, lineWidth);
	}
	
	/**
	 * With no pattern set, as after the no-argument constructor, both this and isPixelSpace return
	 * false. isSolid then fails because there is no pattern to ask.
	 */
	public final boolean isWorldSpace() {
		return pattern instanceof WorldLineStylePattern;
	}
	public final boolean isPixelSpace() {
		return pattern instanceof PixelLineStylePattern;
	}
	public final boolean isSolid() {
		return pattern.isSolid();
	}
	public final byte width() {
		return lineWidth;
	}
	public boolean setPixel(short pixelPattern, byte pixelScale, byte lineWidth) {
		pattern = new PixelLineStylePattern(this, pixelPattern, pixelScale);
		this.lineWidth = lineWidth;
		return true;
	}
	public final byte pixelScale() throws NoSuchFieldException {
		if (!isPixelSpace())
			throw new NoSuchFieldException("Linestyle pattern is not pixel-space!");
		return ((PixelLineStylePattern)pattern).getWidth();
	}
	public final short pixelPattern() throws NoSuchFieldException {
		if (!isPixelSpace())
			throw new NoSuchFieldException("Linestyle pattern is not pixel-space!");
		return ((PixelLineStylePattern)pattern).getMode();
	}
	public boolean setWorld(double[] worldPattern, byte lineWidth) {
		// A null array returns false and leaves the previous pattern and width unchanged.
		if (worldPattern == null)
			return false;
		pattern = new WorldLineStylePattern(this, worldPattern);
		this.lineWidth = lineWidth;
		return true;
	}
	public final double[] worldPattern() throws NoSuchFieldException {
		if (!isWorldSpace())
			throw new NoSuchFieldException("Linestyle pattern is not world-space!");
		return ((WorldLineStylePattern)pattern).getLengths();
	}

}
