package com.melsanor.wmf;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;

/**
 * A WMF font 
 */

class FontAttribute extends WmfBase {
    /**
     * Every FontAttribute starts with a plain 12 point Helvetica font until another CFont is
     * given.
     */
    CFont font = Graphics2DFactory.createFont("Helvetica",java.awt.Font.PLAIN, 12);

    /**
     * Create the font
     */
    public FontAttribute() {
    }

    /**
     * Create the font
     * 
     * @param f font to use
     */
    public FontAttribute(CFont f) {
        font = f;
    }

    /**
     * Set the font
     *
     * @param f  font
     */
    public void setFont(CFont f) {
        font = f;
    }

    /**
     * Get the font
     *
     * @return font
     */
    public CFont getFont() {
        return font;
    }



}
