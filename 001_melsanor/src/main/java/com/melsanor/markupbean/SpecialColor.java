package com.melsanor.markupbean;

import com.melsanor.util.Util;

import java.awt.Color;

/**
 * A <code>SpecialColor</code> specifies a special color designed as
 * a <code>Color</code>.
 * There are the following special color: BYLAYER, BYLINE, HIDDEN
 *
 */
public class SpecialColor extends Color
{
    protected char code = '\u0000';

    public static final SpecialColor BYLAYER = new SpecialColor('a');
    public static final SpecialColor BYLINE  = new SpecialColor('b');
    public static final SpecialColor HIDDEN  = new SpecialColor('c');

    private SpecialColor(char code)
    {
	super(0);
	this.code = code;
    }

    public boolean equals(Object obj)
    {
	if (obj instanceof SpecialColor) {
	    return code == ((SpecialColor)obj).code;
	}
	return false;
    }

    public String toString()
    {
	switch(code) {
	case 'a':
	    return "BYLAYER";
	case 'b':
	    return "BYLINE";
	case 'c':
	    return "HIDDEN";
	default:
	    return "UNKNOWN";
	}
    }

    /**
     * Converts winColor specificator to the java specific SpecialColor
     */
    public static Color fromWinColor(int winColor)
    {
	Color ret_val = null;
	if (winColor == -1) {
	    ret_val = SpecialColor.BYLAYER;
	} else if (winColor == -2) {
	    ret_val = SpecialColor.HIDDEN;
	} else if (winColor == -3) {
	    ret_val = SpecialColor.BYLINE;
	} else {
	    ret_val = new Color(Util.winToJRGB(winColor));
	}
	return ret_val;
    }

    /**
     * Converts java specific SpecialColor to winColor specificator
     */
    public static int toWinColor(Color color)
    {
	if (SpecialColor.BYLAYER.equals(color)) {
	    return -1;
	} else if (SpecialColor.HIDDEN.equals(color)) {
	    return -2;
	} else if (SpecialColor.BYLINE.equals(color)) {
	    return -3;
	} else {
	    return Util.jToWinRGB(color.getRGB());
	}
    }
}
