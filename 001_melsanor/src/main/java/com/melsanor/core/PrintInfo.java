/*
 * Holds every setting a print job needs as public, mutable fields: printer page and resolution,
 * six header texts with one font, watermark text and styling, chosen markups, overlays and
 * properties, the page scale and start/end page flags. The copy constructor duplicates the
 * settings field by field, and toHashtable flattens them into a table keyed by field name for code
 * that reads settings by name. Fields can be set in any order; nothing checks them.
 */
package com.melsanor.core;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * All of the properties necessary for printing, including headers and watermarks.
 */
public class PrintInfo implements Serializable {
	
	static final long serialVersionUID = 1774672828999572310L;
	
	
	// required
	public int printerData = 0;
	/**
	 * Stays null until set; toHashtable puts an empty Rectangle in its place.
	 */
	public Rectangle printerPageSize = null;
	public int printerResY = 0;
	public int printerResX = 0;
	public String fileName = null;
	public static final String TEMPNAME = "jvueprint.tmp";	// temp file name

	// Headers
	public String headersTopLeftText = null;
	public String headersTopCenterText = null;
	public String headersTopRightText = null;
	public String headersBottomLeftText = null;
	public String headersBottomCenterText = null;
	public String headersBottomRightText = null;
	public String headersFontName = null;
	public int headersFontSize = 0;
	public boolean headersFontIsItalic = false;
	public boolean headersFontIsBold = false;
	public boolean headersAlignedToMargins = false;

	// Watermark
	public String watermarkText = null;
	public int watermarkOrientation = 0;
	public String watermarkFontName = null;
	public int watermarkFontSize = 0;
	public boolean watermarkFontIsItalic = false;
	public boolean watermarkFontIsBold = false;
	public boolean watermarkIsOnTop = true;
	public int watermarkAlpha = 128;

	// menu items
	public String[] markups = null;	// selected markup names
	public MarkupInfo markupInfo;
	public OverlayInfo[] overlays = null;
	public Property[] properties = null;

	public double printScale = 1.0;		// print scale for the page
	

	/**
	 * Both flags default to true and are carried through the copy constructor and toHashtable
	 * unchanged.
	 */
	public boolean startPage = true;
	public boolean endPage = true;
	

	/**
	 * Create an empty PrintInfo.
	 */
	public PrintInfo() {}

	/**
	 * Copy the settings from another PrintInfo.
	 */
	public PrintInfo(PrintInfo other) {
		// Fields are assigned directly, so the page Rectangle, markups, markupInfo, overlays and
		// properties are shared with other, not duplicated; a change made to one of those objects
		// through either PrintInfo shows in both. A null other throws NullPointerException on this
		// first read.
		fileName = other.fileName;
		printerData = other.printerData;
		printerPageSize = other.printerPageSize;
		printerResY = other.printerResY;
		printerResX = other.printerResX;

		// Headers
		headersTopLeftText = other.headersTopLeftText;
		headersTopCenterText = other.headersTopCenterText;
		headersTopRightText = other.headersTopRightText;
		headersBottomLeftText = other.headersBottomLeftText;
		headersBottomCenterText = other.headersBottomCenterText;
		headersBottomRightText = other.headersBottomRightText;
		headersFontName = other.headersFontName;
		headersFontSize = other.headersFontSize;
		headersFontIsItalic = other.headersFontIsItalic;
		headersFontIsBold = other.headersFontIsBold;
		headersAlignedToMargins = other.headersAlignedToMargins;

		// Watermark
		watermarkText = other.watermarkText;
		watermarkOrientation = other.watermarkOrientation;
		watermarkFontName = other.watermarkFontName;
		watermarkFontSize = other.watermarkFontSize;
		watermarkFontIsItalic = other.watermarkFontIsItalic;
		watermarkFontIsBold = other.watermarkFontIsBold;
		watermarkIsOnTop = other.watermarkIsOnTop;
		watermarkAlpha = other.watermarkAlpha;

		// menu items
		markups = other.markups;
		markupInfo = other.markupInfo;
		overlays = other.overlays;
		properties = other.properties;

		printScale = other.printScale;
				
		startPage = other.startPage;
		endPage = other.endPage;
		
	}
	
	
	/**
	 * Return "" if a string is null... or the actual string if it isn't
	 */
	private String nullToEmpty(String s) {
		// Needed because Hashtable rejects null values with a NullPointerException, so each
		// nullable String field must pass through here before being put.
		return s==null? "":s;
	}

	/**
	 * Return the settings as a hash table keyed by field name.
	 */
	public Hashtable toHashtable()  {
		// 27 entries are put below; with capacity 50 and Hashtable's default load factor of 0.75
		// the resize threshold is 37, so the table never rehashes while being filled.
		Hashtable hash = new Hashtable(50);

		// Primitive fields are boxed into Integer, Boolean and Double objects, so readers of the
		// table must cast to those wrapper types.
		hash.put("printerData", new Integer(printerData));
		// Hashtable cannot hold null, so a missing page size becomes a zero-sized Rectangle.
		hash.put("printerPageSize", printerPageSize != null?printerPageSize:new Rectangle());
		hash.put("printerResY", new Integer(printerResY));
		hash.put("printerResX", new Integer(printerResX));
		hash.put("fileName", nullToEmpty(fileName));

		// Headers
		hash.put("headersTopLeftText", nullToEmpty(headersTopLeftText));
		hash.put("headersTopCenterText", nullToEmpty(headersTopCenterText));
		hash.put("headersTopRightText", nullToEmpty(headersTopRightText));
		hash.put("headersBottomLeftText", nullToEmpty(headersBottomLeftText));
		hash.put("headersBottomCenterText", nullToEmpty(headersBottomCenterText));
		hash.put("headersBottomRightText", nullToEmpty(headersBottomRightText));
		hash.put("headersFontName", nullToEmpty(headersFontName));
		hash.put("headersFontSize", new Integer(headersFontSize));
		hash.put("headersFontIsItalic", new Boolean(headersFontIsItalic));
		hash.put("headersFontIsBold", new Boolean(headersFontIsBold));
		hash.put("headersAlignedToMargins", new Boolean(headersAlignedToMargins));

		// Watermark
		hash.put("watermarkText",nullToEmpty(watermarkText));
		hash.put("watermarkOrientation", new Integer(watermarkOrientation));
		hash.put("watermarkFontName", nullToEmpty(watermarkFontName));
		hash.put("watermarkFontSize", new Integer(watermarkFontSize));
		hash.put("watermarkFontIsItalic", new Boolean(watermarkFontIsItalic));
		hash.put("watermarkFontIsBold", new Boolean(watermarkFontIsBold));
		hash.put("watermarkIsOnTop", new Boolean(watermarkIsOnTop));
		hash.put("watermarkAlpha", new Integer(watermarkAlpha));

		hash.put("printScale", new Double(printScale));
				
		hash.put("startPage", new Boolean(startPage));
		hash.put("endPage", new Boolean(endPage));
		
		// The table leaves out markups, markupInfo, overlays and properties, so code that works
		// only from it never sees those selections.
		return hash;
	}
	

}
