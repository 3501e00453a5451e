package com.melsanor.core;

/**
 * Unit tables shared by the measuring, converting and printing code.
 */
public interface Constants
{
	/**
	 * Unit names by kind and code; "UNIT_" + name is the resource key of the shown name.
	 * Kind 0 angle (0 degree, 1 radian), kind 1 length (0 unknown, 1 inch, 2 millimetre,
	 * 3 pixel, 4 twip, 5 centimetre, 6 decimetre, 7 metre, 8 kilometre, 9 foot, 10 yard,
	 * 11 mile, 12 thousandth inch, 13 ten-thousandth inch, 14 micron, 15 microinch),
	 * kind 2 mass (0 gram, 1 kilogram, 2 milligram, 3 pound, 4 tonne, 5 ton, 6 ounce, 7 slug).
	 */
	public static final String[][] UNITS = {
		{ "DEG", "RAD" },
		{ "UNKNOWN", "INCH", "MM", "PIXEL", "TWIP", "CMETER", "DMETER", "METER", "KMETER",
		  "FOOT", "YARD", "MILE", "THOUSANDTHINCH", "TENTHOUSANDTHINCH", "MICRON", "MICROINCH" },
		{ "GRAM", "KGRAM", "MGRAM", "POUND", "TONNE", "TON", "OUNCE", "SLUG" }
	};

	/**
	 * The length unit codes offered to the user, in the order shown.
	 */
	public static final int[] LENGTHUNITS_LIST = { 1, 9, 10, 11, 2, 5, 6, 7, 8, 14, 12, 13, 15 };
}
