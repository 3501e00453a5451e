package com.melsanor.smaction.dialogs;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Paint context of TwoColorGradientPaint, in device space: the start color at the start point,
 * blending into the end color with the distance from it, which reaches the end color at the
 * length of the gradient vector (the spread of a RadialGradientIcon) and stays there beyond.
 */
class TwoColorGradientContext implements PaintContext
{
    private final Point2D start;
    private final Color startColor;
    private final Color endColor;
    private final double length;

    TwoColorGradientContext(RadialGradientIcon owner, Point2D start, Color startColor, Point2D delta,
            Color endColor)
    {
        this.start = start;
        this.startColor = startColor;
        this.endColor = endColor;
        // Length of the gradient vector. Example: a delta of (3, 4) gives 5.
        this.length = Math.sqrt(delta.getX() * delta.getX() + delta.getY() * delta.getY());
    }

    public void dispose()
    {
    }

    public ColorModel getColorModel()
    {
        return ColorModel.getRGBdefault();
    }

    public Raster getRaster(int x, int y, int w, int h)
    {
        WritableRaster raster = getColorModel().createCompatibleWritableRaster(w, h);
        int[] pixels = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                // Distance is measured to the pixel center, hence the + 0.5.
                double d = start.distance(x + i + 0.5, y + j + 0.5);
                // A zero length paints every pixel in the end color. Example: with length 10, a
                // pixel 5 away gives t = 0.5, halfway between the colors.
                double t = (length <= 0.0) ? 1.0 : Math.min(1.0, d / length);
                pixels[j * w + i] = blend(t);
            }
        }
        raster.setDataElements(0, 0, w, h, pixels);
        return raster;
    }

    private int blend(double t)
    {
        int a = (int) Math.round(startColor.getAlpha() + t * (endColor.getAlpha() - startColor.getAlpha()));
        int r = (int) Math.round(startColor.getRed() + t * (endColor.getRed() - startColor.getRed()));
        int g = (int) Math.round(startColor.getGreen() + t * (endColor.getGreen() - startColor.getGreen()));
        int b = (int) Math.round(startColor.getBlue() + t * (endColor.getBlue() - startColor.getBlue()));
        // Packs non-premultiplied ARGB as the default RGB model expects. With t in [0, 1] every
        // channel stays within 0 to 255.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
