package com.melsanor.meta.attributes;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.awt.Font;

/**
 * A font (LOGFONT): face name, height in logical units, weight, italic and escapement (tenths of
 * a degree).
 */
public class FontAttribute implements EmfAttribute {
    private static final int FW_BOLD = 700;

    /**
     * These defaults apply until set() is called: a 12-unit Dialog font.
     */
    private String faceName = "Dialog";
    private int height = 12;
    private int weight;
    private boolean italic;
    private int escapement;
    private int charset;
    private CFont font;

    public int getAttributeType() {
        return FONT;
    }

    public void set(String faceName, int height, int weight, boolean italic) {
        this.faceName = faceName;
        this.height = height;
        this.weight = weight;
        this.italic = italic;
        // Drops the cached font so that getFont() rebuilds it from the new values.
        this.font = null;
    }

    /**
     * Copies another font into this one.
     */
    public void set(FontAttribute other) {
        set(other.faceName, other.height, other.weight, other.italic);
        // Escapement and charset do not affect the cached font, so they are copied after set().
        this.escapement = other.escapement;
        this.charset = other.charset;
    }

    public void setEscapement(int escapement) {
        this.escapement = escapement;
    }

    public int getEscapement() {
        return escapement;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    /**
     * @return the Java name of the encoding of 8-bit text in this font (from the LOGFONT charset);
     * "CHARSET_SYMBOL" for symbol fonts
     */
    public String getEncoding() {
        switch (charset) {
            // Not a Java charset name; callers must test for it before looking up a Charset.
            case 2: return "CHARSET_SYMBOL";
            case 128: return "Shift_JIS";
            case 129: return "x-windows-949";
            case 134: return "GBK";
            case 136: return "Big5";
            case 161: return "windows-1253";
            case 162: return "windows-1254";
            case 163: return "windows-1258";
            case 177: return "windows-1255";
            case 178: return "windows-1256";
            case 186: return "windows-1257";
            case 204: return "windows-1251";
            case 222: return "x-windows-874";
            case 238: return "windows-1250";
            // Unknown charsets, 0 among them, fall back to windows-1252.
            default: return "windows-1252";
        }
    }

    public String getFaceName() {
        return faceName;
    }

    /**
     * @return the font; a negative LOGFONT height is a character height, a positive one a cell
     * height, both taken as the font size
     */
    public CFont getFont() {
        if (font == null) {
            // Weights below 700, including the default 0, give a regular font.
            int style = (weight >= FW_BOLD ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
            // The size is at least 1: height 0 gives 1, and both -12 and 12 give 12.
            font = Graphics2DFactory.createFont(faceName, style, Math.max(1, Math.abs(height)));
        }
        return font;
    }

    @Override
    public String toString() {
        return "Font " + faceName + " height=" + height + " weight=" + weight + (italic ? " italic" : "");
    }
}
