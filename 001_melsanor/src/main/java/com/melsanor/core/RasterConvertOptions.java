/*
 * Adds a pen table to the 2D conversion options, plus default size and resolution constants.
 */
package com.melsanor.core;

public class RasterConvertOptions extends ConvertOptions2D {
	
	static final long serialVersionUID = 3426378879822610640L;
	
    public static final double DEFAULT_WIDTH = 640.0;
    public static final double DEFAULT_HEIGHT = 480.0;
    public static final double DEFAULT_DPI = 200.0;
    
    private double[] pens = null;

    public Object getPens() {
        return pens;
    }

    /**
     * Only a double[] is stored; null or any other type leaves the current pens unchanged.
     */
    public void setPens(Object pens) {
        if (pens instanceof double[])
            this.pens = (double[])pens;
    }
}
