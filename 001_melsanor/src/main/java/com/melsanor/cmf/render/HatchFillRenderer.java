package com.melsanor.cmf.render;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.PatternFill;
import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;

/**
 * Uses Java2D generated hatch patterns to fill rectangles and elipses.
 * Subclass of FillRenderer.
 * 
 * This is a fairly complex filling class. For a given fill pattern style and two colors (the forecolor and backcolor),
 * a JDK TexturePaint object is created using an image filled with the pattern. These creative operations are
 * cached and can be reused when the texture paint is applied. Currently 5 probable hatch styles are cached
 * for the element which is currently rendering. All caclulations/paint patterns are of an arbitrary 8x8 pixel
 * size.
 */
class HatchFillRenderer extends FillRenderer {

	private final int tileWidth =8, tileHeight = 8;
    /***************************************
     * True if the current fill draws nothing.
     */
    private boolean transparent = true;

    /************************************
     * The bounding rectangle for the entire tiling.
     */
    private final Rectangle tileBounds;

    /******************************************
     * A cache of hatch fills.
     */
    private final HatchCache hatchCache;

    /************************************
     * A transparent visual effect
     */
    private final CPaint emptyPaint;

    private CPaint hatchPaint;
    
    /** A line used for drawing. */
    private Line2D diagonalLine;

    private final FillRenderManager owner;

    /**************************************
     * Creates an instance, and creates a single internal texture fill to be used.
     */
    public HatchFillRenderer(FillRenderManager owner) {
        super(owner);
        this.owner = owner;
        hatchPaint = null;
        // The tile is 8 by 8, so the default diagonal runs from (0,0) to (7,7), which is the last
        // pixel on each axis.
        diagonalLine = new Line2D.Float(0.0f, 0.0f, (float)(tileWidth -1), (float)(tileHeight -1));
        tileBounds = new Rectangle(0,0,tileWidth,tileHeight);
        hatchCache = new HatchCache(this, tileWidth,tileHeight);
        // create the empty state
        BufferedImage image = new BufferedImage(tileWidth,tileHeight,BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = image.createGraphics();
        g2d.setBackground(FillRenderManager.TRANSPARENT);
        g2d.clearRect(0, 0, tileWidth, tileHeight);
        // One shared fully transparent tile is used for every transparent hatch and is never
        // stored in the cache.
        emptyPaint = Graphics2DFactory.createTexturePaint(image, tileBounds);
    }
    
    /****************************************
     * Some hatch fills may combine backcolor and forecolor. This method blends the colors
     * evenly including the A component.
     * @param color1 First color.
     * @param color2 Second color.
     * @return Blended color.
     */
    private Color blendColors(Color color1, Color color2) {
        int a1 = color1.getAlpha();
        int a2 = color2.getAlpha();
        int a = (a1+a2)/2;
        // Each channel is weighted by its alpha, and 2*a+1 keeps the divisor from being zero. For
        // example, opaque red blended with opaque blue gives a=255 and r=(255*255)/511=127.
        int r = (color1.getRed()*a1 +  color2.getRed()*a2)/(2*a+1);
        int g = (color1.getGreen()*a1 +  color2.getGreen()*a2)/(2*a+1);
        int b = (color1.getBlue()*a1 +  color2.getBlue()*a2)/(2*a+1);
        return new Color(r,g,b,a);
    }

    /**********************************************************************
     * Sets the fill settings. It also updates the internal representations of the fill. Must be
     * called prior to getting the FillData and must be called prior to any get calls
     * as well.
     * 
     * @param fillSetting The fill setting.
     * @param fColor The foreground color.
     * @param bColor the background color.
     */
    public void setHatchFill(FillSetting fillSetting, Color fColor, Color bColor) {
        // keep a reference ot the fill
        super.setFill(fillSetting);
        // get the fill data
        PatternFill pf = fillSetting.getPatternFill();
        // search for a local match in the cache
        HatchCacheEntry cacheEntry = hatchCache.find(pf, fColor, bColor);
        if(cacheEntry != null) {
            // we have a match in the cache, so reuse it.
            hatchPaint = cacheEntry.getPaint();
            transparent = false;
            return; // do not reinsert the fill into the cache 
        }
        // otherwise we have to create it.
        transparent = false;
        // deal with special transparent case
        if((fColor.getAlpha() == 0 && bColor.getAlpha() == 0)) {
            Messages.debugMsg("Transparent hatch fill -- foreground and background colours both 0 alpha");
            transparent = true;
            hatchPaint = emptyPaint;
            return; // done here.  Don't insert duplicate transparent paints into cache 
        }
        // oh well, we have to create it
        cacheEntry = hatchCache.getOldest();
        // The RGB image is used only when both colors are fully opaque; any alpha below 255 needs
        // the ARGB image.
        BufferedImage image = (fColor.getAlpha() == 255 && bColor.getAlpha() == 255) ? cacheEntry.getRgbImage() : cacheEntry.getArgbImage();
        Graphics2D g2d = image.createGraphics();
        g2d.setBackground(bColor);
        // clearRect fills with the background color, so every pixel not drawn afterwards shows the
        // background.
        g2d.clearRect(0, 0, tileWidth, tileHeight);
        g2d.setColor(fColor);
        switch (pf.getStyle()) {
        // horizontal lines
        case 0:
            if (!pf.isDense()) {
                g2d.fillRect(0, 0, tileWidth, 1);
            } else if (!pf.isWide()) {
                g2d.fillRect(0, 0, tileWidth, 1);
                // In the dense form, the second line at tileHeight/2 (row 4) halves the spacing to
                // 4 pixels.
                g2d.fillRect(0, tileHeight/2, tileWidth, 1);
            } else {
                g2d.fillRect(0, 0, tileWidth, 2);
                g2d.fillRect(0, tileHeight/2, tileWidth, 2);
            }
            break;
        // vertical lines
        case 1:
            if (!pf.isDense()) {
                g2d.fillRect(0, 0, 1, tileHeight);
            } else if (!pf.isWide()) {
                g2d.fillRect(0, 0, 1, tileHeight);
                g2d.fillRect(tileWidth/2, 0, 1, tileHeight);
            } else {
                g2d.fillRect(0, 0, 2, tileHeight);
                g2d.fillRect(tileWidth/2, 0, 2, tileHeight);
            }
            break;
        // forward diagonal: '\' in image coordinates
        case 2:
            if (!pf.isWide()) {
                if (!pf.isDense()) {
                    diagonalLine.setLine(0.0,0.0,tileWidth-1,tileHeight-1);
                    g2d.draw(diagonalLine);
                } else { // dense
                    diagonalLine.setLine(0,0,tileWidth-1,tileHeight-1);
                    g2d.draw(diagonalLine);
                    // These two half-length segments continue one diagonal that wraps across the
                    // tile edge, so tiled copies join into lines 4 pixels apart.
                    diagonalLine.setLine(tileWidth/2,0,tileWidth-1,tileHeight/2-1);
                    g2d.draw(diagonalLine);
                    diagonalLine.setLine(0,tileHeight/2,tileWidth/2-1,tileHeight-1) ;
                    g2d.draw(diagonalLine);
                }
            } else { // wide
                if (!pf.isDense()) {
                    // Each row i gets 3 pixels starting at column i. The fills at rows 6 and 7
                    // wrap the part that runs past x=7 back to column 0, so the tiled band stays
                    // unbroken.
                    for (int i = 0; i <= 5; i++) {
                        g2d.fillRect(i,i,3,1);
                    }
                    g2d.fillRect(6,6,2,1) ;
                    g2d.fillRect(7,7,1,1) ;
                    g2d.fillRect(0,6,1,2) ;
                    g2d.fillRect(1,7,1,1) ;

                } else { // wide and dense
                    for (int i = 0; i <= 2; i++) {
                        g2d.fillRect(i,i,2,1);
                        g2d.fillRect(i+4,i,2,1);
                    }
                    g2d.fillRect(0,3,1,1);
                    g2d.fillRect(3,3,2,1); 
                    g2d.fillRect(7,3,1,1); 
                    for (int i = 4; i <= 6; i++) {
                        g2d.fillRect(i-4,i,2,1);
                        g2d.fillRect(i,i,2,1);
                    }
                    g2d.fillRect(0,7,1,1) ;
                    g2d.fillRect(3,7,2,1);
                    g2d.fillRect(7,7,1,1);
                }
            }
            break;
        // backward diagonal: '/' in image coordinates
        case 3:
            if (!pf.isWide()) {
                if (!pf.isDense()) {
                    diagonalLine.setLine(0.0,tileHeight-1,tileWidth-1,0.0);
                    g2d.draw(diagonalLine);
                } else { // dense
                    diagonalLine.setLine(0.0,tileHeight-1,tileWidth-1,0.0);
                    g2d.draw(diagonalLine);
                    diagonalLine.setLine(0.0,tileHeight/2-1,tileWidth/2-1,0.0);
                    g2d.draw(diagonalLine);
                    diagonalLine.setLine(tileWidth/2,tileHeight-1,tileWidth-1,tileHeight/2);
                    g2d.draw(diagonalLine);
                }
            } else { // wide
                if (!pf.isDense()) {
                    // This mirrors the wide forward diagonal: row i starts at column 5-i, and the
                    // fills at rows 6 and 7 wrap the overflow.
                    for (int i = 0; i <= 5; i++) {
                        g2d.fillRect(5-i,i,3,1);
                    }
                    g2d.fillRect(0,6,2,1) ;
                    g2d.fillRect(0,7,1,1) ;
                    g2d.fillRect(7,6,1,2);
                    g2d.fillRect(6,7,1,1);

                } else { // wide and dense
                    for (int i = 0; i <= 2; i++) {
                        g2d.fillRect(6-i,i,2,1);
                        g2d.fillRect(2-i,i,2,1);
                    }
                    g2d.fillRect(0,3,1,1);
                    g2d.fillRect(3,3,2,1); 
                    g2d.fillRect(7,3,1,1); 
                    for (int i = 4; i <= 6; i++) {
                        g2d.fillRect(10-i,i,2,1);
                        g2d.fillRect(6-i,i,2,1);
                    }
                    g2d.fillRect(0,7,1,1) ;
                    g2d.fillRect(3,7,2,1);
                    g2d.fillRect(7,7,1,1);
                }
            }
            break;
        // cross
        case 4:
            if (!pf.isDense()) {
                g2d.fillRect(0,0,tileWidth,1) ;
                g2d.fillRect(0,0,1,tileHeight) ;
            } else {
                // dense: a second horizontal and vertical line
                g2d.fillRect(0,0,tileWidth,1);
                g2d.fillRect(0,0,1,tileHeight);
                g2d.fillRect(0, tileHeight/2,tileWidth,1);
                g2d.fillRect(tileWidth/2, 0,1, tileHeight);
            }
            break;
        // diagonal cross
        case 5:
            g2d.fillRect(0,0,1,1) ;
            g2d.fillRect(3,0,1,1) ;
            g2d.fillRect(1,1,2,2) ;
            g2d.fillRect(0,3,1,1) ;
            g2d.fillRect(3,3,1,1) ;
            g2d.fillRect(4,4,1,1) ;
            g2d.fillRect(7,4,1,1) ;
            g2d.fillRect(5,5,2,2) ;
            g2d.fillRect(4,7,1,1) ;
            g2d.fillRect(7,7,1,1) ;
            // The wide and dense variants fill the gaps with the blended color instead of adding
            // more lines.
            if (pf.isWide() || pf.isDense()) {
                // blend the colors and redraw
                Color tempColor = blendColors(fColor, bColor);
                
                g2d.setColor(tempColor);
                g2d.fillRect(1,0,2,1);
                g2d.fillRect(4,0,1,1);
                g2d.fillRect(7,0,1,1);
                g2d.fillRect(0,1,1,2);
                g2d.fillRect(3,1,1,2);
                g2d.fillRect(1,3,2,1);
                g2d.fillRect(4,3,1,1);
                g2d.fillRect(7,3,1,1);
                g2d.fillRect(0,4,1,1);
                g2d.fillRect(3,4,1,1);
                g2d.fillRect(5,4,2,1);
                g2d.fillRect(4,5,1,2);
                g2d.fillRect(7,5,1,2);
                g2d.fillRect(0,7,1,1);
                g2d.fillRect(3,7,1,1);
                g2d.fillRect(5,7,2,1);
            }
            break;
        // staggered horizontal dashes
        case 6:
            g2d.fillRect(0,0,4,1);
            g2d.fillRect(4,4,4,1);
            break;
        // staggered vertical dashes
        case 7:
            g2d.fillRect(0,0,1,4);
            g2d.fillRect(4,4,1,4);
            break;
        // dots
        case 8:
            g2d.fillRect(0,0,1,1);
            g2d.fillRect(0,4,1,1);
            if (pf.isDense()) {
                g2d.fillRect(4,0,1,1);
                g2d.fillRect(2,2,1,1);
                g2d.fillRect(6,2,1,1);
                g2d.fillRect(4,4,1,1);
                g2d.fillRect(2,6,1,1);
                g2d.fillRect(6,6,1,1);
                // The dense dot layout ends here, so the sparse dots at (4,2) and (4,6) are not
                // added.
                break;
            }
            g2d.fillRect(4,2,1,1);
            g2d.fillRect(4,6,1,1);
            break;
        // An unknown style leaves the cache unchanged and falls back to the transparent paint.
        default:
            Messages.error("Unrecognized hatch style!  Defaulting to empty hatch");
            transparent = true;
            hatchPaint = emptyPaint;
            return;
        } // end switch style
        // The texture refers to the cache entry's image, and that image is redrawn once the entry
        // becomes the oldest again and is reused.
        hatchPaint = Graphics2DFactory.createTexturePaint(image, tileBounds);
        // insert into the cache
        hatchCache.insert(pf, fColor, bColor, hatchPaint);
        
    } // end setHatchFill

    /****************************
     * Returns the fill data.
     * @return THe fill data.
     */
    public PatternFill getHatchData() {
        return super.getFill().getPatternFill();
    }

    /****************************
     * @return True if the fill is transparent.
     */
    public boolean isTransparent() {
        return transparent;
    }

    public void applyPaint(CGraphics2D g2d) {
        g2d.setPaint(hatchPaint);
    }

    public void renderRect(CGraphics2D g2d, PAN_Rectangle rect, Color pen) {
        g2d.setPaint(hatchPaint);
        g2d.fill(rect);
        if(pen != null) {
            g2d.setColor(pen);
            g2d.draw(rect);
        }
    }
    
    public void renderArc(CGraphics2D g2d, PAN_Arc arc, Color pen, boolean doGefillEllipse) {
        g2d.setPaint(hatchPaint);
        g2d.fill(arc);
        if(pen != null) {
            g2d.setColor(pen);
            g2d.draw(arc);
        }
        
    }
    
    /**
     * This prints the pattern fill settings to standard output for debugging.
     */
    private void printHatchInfo(PatternFill pf, String title) {
        System.out.println(title + ":");
        System.out.println("    style=" + pf.getStyle());
        System.out.println("    backClr=" + Integer.toHexString(pf.getBackColor()) + " special=" + pf.getBackSpecial());
        System.out.println("    foreClr=" + Integer.toHexString(pf.getForeColor()) + " special=" + pf.getForeSpecial());
        System.out.println("    origin=" + pf.getOrigin());
        System.out.println("    isDense=" + pf.isDense());
        System.out.println("    isWide=" + pf.isWide());
    } 

} // end class HatchFillRenderer
