package com.melsanor.meta.attributes;

import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.dib.DibBitmap;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * A brush (LOGBRUSH): style (0 solid, 1 null, 2 hatched, 3 pattern, 5/6 DIB pattern), colour,
 * hatch and the pattern bitmap of pattern brushes.
 */
public class BrushAttribute extends BrushAttributes implements EmfAttribute {
    /**
     * Only the null style is tested here; the other style values are just kept.
     */
    private static final int BS_NULL = 1;

    private int style;
    private int hatch;
    private DibBitmap pattern;

    public BrushAttribute() {
    }

    public BrushAttribute(int style, DibBitmap pattern) {
        this.style = style;
        this.pattern = pattern;
    }

    public int getAttributeType() {
        return BRUSH;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setHatch(int hatch) {
        this.hatch = hatch;
    }

    /**
     * @return false for the null (hollow) brush
     */
    public boolean hasFill() {
        return style != BS_NULL;
    }

    public boolean isPatternBrush() {
        return pattern != null && pattern.getImage() != null;
    }

    /**
     * Copies another brush into this one.
     */
    public void set(BrushAttribute other) {
        copyFrom(other);
        // copyFrom covers colour and mode; the pattern bitmap is shared by reference, not
        // duplicated.
        this.style = other.style;
        this.hatch = other.hatch;
        this.pattern = other.pattern;
    }

    /**
     * Creates the texture paint of a pattern brush. A monochrome pattern takes the text colour for
     * its set bits and the background colour (or nothing when transparent) for the others.
     */
    public CPaint createPaint(BrushAttributes foreground, boolean transparent, BrushAttributes background) {
        // Call only when isPatternBrush() is true: pattern and its image are used without a null
        // check.
        Image image = pattern.getImage();
        // Only 1-bit patterns held as a BufferedImage are recoloured; deeper patterns keep their
        // own colours.
        if (pattern.getBitCount() == 1 && image instanceof BufferedImage) {
            BufferedImage src = (BufferedImage) image;
            BufferedImage mono = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            int fg = foreground.getColor().getRGB();
            // A background of 0 is fully transparent black, so unset pattern bits let the page
            // show through.
            int bg = transparent ? 0 : background.getColor().getRGB();
            for (int y = 0; y < src.getHeight(); y++) {
                for (int x = 0; x < src.getWidth(); x++) {
                    // palette entry 0 (black) is the foreground of a monochrome pattern
                    mono.setRGB(x, y, (src.getRGB(x, y) & 0xFFFFFF) == 0 ? fg : bg);
                }
            }
            image = mono;
        }
        return Graphics2DFactory.createTexturePaint(image,
            new Rectangle(0, 0, pattern.getWidth(), pattern.getHeight()));
    }

    @Override
    public String toString() {
        return "Brush style=" + style + " hatch=" + hatch + " " + super.toString()
            + (pattern != null ? " pattern " + pattern.getWidth() + "x" + pattern.getHeight() : "");
    }
}
