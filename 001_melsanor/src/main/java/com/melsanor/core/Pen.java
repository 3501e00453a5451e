package com.melsanor.core;

import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * The Pen class represents the color, width and speed of a drawn geometry.
 * Pen parameters are written as a string containing comma separated values
 * enclosed in square brackets, for example [0,0.01,36].
 */

public class Pen implements Serializable {
	
   static final long serialVersionUID = 538424702816344287L;

   /*
    * Section and entry names for pen mapping settings
    */
    public static final String SECTN_PENS = "Pen Mapping";
    public static final String ENTRY_PENS = "PENS";
    public static final int MAX_NUMPENS = 256;

    //
    // Pen Parameters
    //
    private int 	color;
    private double 	thickness;
    private int 	speed;

    
    public Pen() {
        this(0);
    }
    
    public Pen(int color) {
        // A pen made with only a color gets width 0.01 and speed 36, the same values as the
        // example in the class comment.
        this(color, 0.01, 36);
    }

    public Pen(int color, double thickness, int speed) {
        this.color = color;
        this.thickness = thickness;
        this.speed = speed;
    }
    
    /**
     * Copies field by field; a null pen throws NullPointerException.
     */
    public Pen(Pen pen) {
    	this.color = pen.getColor();
    	this.thickness = pen.getThickness();
    	this.speed = pen.getSpeed();
    }

    /**
     * Returns the color
     */
    public int getColor() {
        return this.color;
    }

    /**
     * Sets the color
     */
    public void setColor(int color) {
        this.color = color;
        return;
    }

	/**
	 * Return the pen width
	 */
    public double getThickness() {
        return thickness;
    }

	/**
	 * Sets the pen width
	 */
    public void setThickness(double thickness) {
        this.thickness = thickness;
        return;
    }

	/**
	 * Return the pen speed
	 */
    public int getSpeed() {
        return speed;
    }

	/** 
	 * Sets the pen speed
	 */
    public void setSpeed(int speed) {
        this.speed = speed;
        return;
    }

	/**
	 * Returns true if the pens contain the same values
	 */
    public boolean equals(Object obj)  {
        if (obj instanceof Pen) {
			Pen pen = (Pen)obj;
			// Thickness is compared with ==, so 0.1 and a computed 0.1000000001 are different
			// pens; hashCode is not overridden to match.
			if ((this.color == pen.getColor()) &&
				(this.thickness == pen.getThickness()) &&
				(this.speed == pen.getSpeed())) {
				return true;
			}
        }
        return false;
    }

	// --------------------
    // Stringification
	// --------------------

    /** Returns the pen represented as a string
      * E.g. [4,0.01,36]  
      */
    public String toString() {
        // The output has the same form that parsePen reads, so parsePen(p.toString()) gives an
        // equal pen.
        return "[" + color + "," + thickness + "," +  speed + "]";
    }
    
	/**
	 * Parses the pen from a string of the form "[4,0.01,36]" representing
	 * the color, the width and the speed
	 */
    public static Pen parsePen(String s0) {
		// parsePen expects at least three tokens; a missing token throws NoSuchElementException
		// and a non-numeric one throws NumberFormatException.
		String s = new String(s0);
		// Brackets and commas are all delimiters, so "[4,0.01,36]" splits into "4", "0.01" and
		// "36", and text without brackets such as "4,0.01,36" parses the same way.
		StringTokenizer tokens = new StringTokenizer(s, "[,]");
		int color = Integer.parseInt(tokens.nextToken());
		// Tokens past the third are ignored.
		double thickness = java.lang.Double.valueOf(tokens.nextToken());
		int speed = Integer.parseInt(tokens.nextToken());
        return new Pen(color, thickness, speed);
    }
    
}
