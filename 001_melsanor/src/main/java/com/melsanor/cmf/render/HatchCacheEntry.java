package com.melsanor.cmf.render;

import com.melsanor.cmf.model.PatternFill;
import com.melsanor.graphics2d.CPaint;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * An entry in the HatchCache. Holds a JDK Paint object, associated with its style properties
 * and color properties from the CMF record.
 * 
 */
class HatchCacheEntry {
    private static final int NONE = -1;
    private int style;
    private boolean dense, wide;
    private Color foreground, background;
    private BufferedImage argbImage, rgbImage;
    private CPaint paint;
    private final HatchFillRenderer owner;

    public HatchCacheEntry(HatchFillRenderer owner, int tileWidth, int tileHeight) {
        this.owner = owner;
        style =  NONE;
        dense = wide = false;
        foreground = background = null;
        argbImage = rgbImage = null;
        paint = null;
        style = NONE;
        argbImage = new BufferedImage(tileWidth,tileHeight,BufferedImage.TYPE_INT_ARGB);
        rgbImage = new BufferedImage(tileWidth,tileHeight,BufferedImage.TYPE_INT_RGB);
    }
    
    /**
     * Returns true if the parameters match the storage properties of this entry.
     * Alpha-only colours are considered equal.  I.e. (255,0,0,0) is equal to (100,50,50,0).
     * @param pf Pattern Fill for the hatch style.
     * @param foreColor Foreground colour.
     * @param backColor Background colour.
     * @return true if the provided parameters match the stored parameters, false otherwise.
     */
    public boolean matches(PatternFill pf, Color foreColor, Color backColor) {
        boolean answer = false;
        // Entries still marked NONE have never been stored and never match. Only valid entries get
        // as far as the color checks, which is why the colors there are not null.
        if(style > NONE && style == pf.getStyle() &&
                dense == pf.isDense() && wide == pf.isWide()) {
            // Two colors count as equal when both have zero alpha, whatever their RGB values,
            // because a fully transparent color draws nothing.
            answer  = ((foreground.getAlpha() == 0 && foreColor.getAlpha() == 0) || foreground.equals(foreColor)) &&
                      ((background.getAlpha() == 0 && backColor.getAlpha() == 0) || background.equals(backColor));
        }
        return answer;
    }
    
    /**
     * Store the parameters in the cache entry.  The client must have ensure that the provided 
     * paint matches the provided parameters before invoking this method.
     * @param pf Pattern Fill for the hatch style.
     * @param foreColor Foreground colour.
     * @param backColor Background colour.
     * @param newPaint Previously constructed Java 2D paint matching the parameters.
     */
    public void store(PatternFill pf, Color foreColor, Color backColor, CPaint newPaint) {
        // Only the paint is replaced; the two images are kept so they can be reused on the next
        // redraw.
        style = pf.getStyle();
        dense = pf.isDense();
        wide = pf.isWide();
        foreground = foreColor;
        background = backColor;
        paint = newPaint;
    }
    
    /**
     * @return  ARGB image for drawing to.
     */
    public BufferedImage getArgbImage() {
        return argbImage;
    }
    
    /**
     * @return  RGB image for drawing to.
     */
    public BufferedImage getRgbImage() {
        return rgbImage;
    }
    
    public CPaint getPaint() {
        return paint;
    }

} // end class HatchCacheEntry
