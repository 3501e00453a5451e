package com.melsanor.core;

/**
 * Options of a conversion of a 2D page: which area and pages, output size and units, scaling,
 * colors and pens.
 * Area: 0 extents, 1 display, 2 window, 3 selection. Units: 1 inches, 2 millimetres.
 * Scale type: 0 fixed size, 1 scale factor (percent).
 */
public abstract class ConvertOptions2D extends ConvertOptions
{
	static final long serialVersionUID = 6313474367434622908L;

	private static final String[] AREA_NAMES = { "EXTENTS", "DISPLAY", "WINDOW", "SELECTION" };
	/**
	 * Index 0 is null so that the unit codes 1 and 2 index their own names.
	 */
	private static final String[] UNIT_NAMES = { null, "INCHES", "MILLIMETERS" };

	private int area;
	private PAN_CtlRange inputRange;
	private int pages;
	/**
	 * Both pages start at 1, so by default only the first page is converted.
	 */
	private int fromPage = 1;
	private int toPage = 1;
	private double width;
	private double height;
	private double stepsPerInch;
	private int units = 1;
	private int pageSize;
	private int scaleType;
	/**
	 * 100 percent, the value used when the scale type is 1.
	 */
	private int scaleFactor = 100;
	/**
	 * -1 here and in foreground keeps the value of the document.
	 */
	private int colorDepth = -1;
	private int foreground = -1;
	private Property[] properties;
	private int modes;
	private OverlayInfo[] overlays;
	private int baseFileRotation;
	private int baseFileFlip;
	private double mrkRotation;
	private int mrkFlip;

	public abstract Object getPens();
	public abstract void setPens(Object pens);

	public int getArea() { return area; }
	public void setArea(int area) { this.area = area; }

	public PAN_CtlRange getInputRange() { return inputRange; }
	public void setInputRange(PAN_CtlRange range) { this.inputRange = range; }

	public int getPages() { return pages; }
	public void setPages(int pages) { this.pages = pages; }

	public int getFromPage() { return fromPage; }
	public void setFromPage(int page) { this.fromPage = page; }

	public int getToPage() { return toPage; }
	public void setToPage(int page) { this.toPage = page; }

	public double getWidth() { return width; }
	public void setWidth(double width) { this.width = width; }

	public double getHeight() { return height; }
	public void setHeight(double height) { this.height = height; }

	public double getStepsPerInch() { return stepsPerInch; }
	public void setStepsPerInch(double steps) { this.stepsPerInch = steps; }

	public int getUnits() { return units; }
	public void setUnits(int units) { this.units = units; }

	public int getPageSize() { return pageSize; }
	public void setPageSize(int pageSize) { this.pageSize = pageSize; }

	public int getScaleType() { return scaleType; }
	public void setScaleType(int scaleType) { this.scaleType = scaleType; }

	public int getScaleFactor() { return scaleFactor; }
	public void setScaleFactor(int scaleFactor) { this.scaleFactor = scaleFactor; }

	/** @return the color depth in bits, -1 for that of the document */
	public int getColorDepth() { return colorDepth; }
	public void setColorDepth(int colorDepth) { this.colorDepth = colorDepth; }

	/** Sets the color depth to the entry at the index, -1 if there is none. */
	public void setColorDepth(int[] colorDepths, int index)
	{
		// A null array or an index out of range gives -1, for example index 3 of a three-entry
		// array.
		this.colorDepth = (colorDepths != null && index >= 0 && index < colorDepths.length) ? colorDepths[index] : -1;
	}

	/** @param color the foreground color, -1 for that of the document */
	public void setForeground(int color) { this.foreground = color; }

	/** @param properties the markups to convert along */
	public void setProperties(Property[] properties) { this.properties = properties; }

	/** Sets the mode bits (256: all colors to black). */
	public void enableMode(int mode) { this.modes |= mode; }
	/**
	 * Clears only the given bits: with modes 257, disableMode(256) leaves 1.
	 */
	public void disableMode(int mode) { this.modes &= ~mode; }

	/** @param overlays the overlays to convert along */
	public void setOverlays(OverlayInfo[] overlays) { this.overlays = overlays; }

	/** @param rotation the rotation of the base file as shown */
	public void setBaseFileRotation(int rotation) { this.baseFileRotation = rotation; }

	/** @param flip the flip of the base file as shown */
	public void setBaseFileFlip(int flip) { this.baseFileFlip = flip; }

	/** @param rotation the rotation angle of the markups as shown */
	public void setMrkRotation(double rotation) { this.mrkRotation = rotation; }

	/** @param flip the flip of the markups as shown */
	public void setMrkFlip(int flip) { this.mrkFlip = flip; }

	/** @return the profile name of the area, EXTENTS for an unknown one */
	public static String getAreaString(int area)
	{
		// A negative area, or one past SELECTION, falls back to EXTENTS.
		return (area >= 0 && area < AREA_NAMES.length) ? AREA_NAMES[area] : AREA_NAMES[0];
	}

	/** @return the area of the profile name, 0 (extents) for an unknown one */
	public static int getAreaInt(String name)
	{
		// The match ignores case; a null name matches no entry and gives 0.
		for (int i = 0; i < AREA_NAMES.length; i++)
			if (AREA_NAMES[i].equalsIgnoreCase(name))
				return i;
		return 0;
	}

	/** @return the profile name of the units, INCHES for unknown ones */
	public static String getUnitString(int units)
	{
		// Only 2 maps to MILLIMETERS; 0, 1 and any other code give INCHES.
		return (units == 2) ? UNIT_NAMES[2] : UNIT_NAMES[1];
	}

	/** @return the units of the profile name, 1 (inches) for an unknown one */
	public static int getUnitInt(String name)
	{
		// A null name gives 1 as well.
		return UNIT_NAMES[2].equalsIgnoreCase(name) ? 2 : 1;
	}
}
