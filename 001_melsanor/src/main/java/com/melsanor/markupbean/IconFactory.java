package com.melsanor.markupbean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Images for the icon markups (notes, hyperlinks): decoded from image bytes, or the default
 * 32 by 32 sheet with a folded corner when no icon image is available.
 */
class IconFactory
{
    private static final int SIZE = 32;

    private IconFactory()
    {
    }

    /**
     * Decodes image bytes (GIF, JPEG or PNG).
     */
    public static Image createImage(byte[] bytes)
    {
        // The Toolkit may decode the image lazily, so it may not be fully loaded when it is
        // returned.
        return Toolkit.getDefaultToolkit().createImage(bytes);
    }

    /**
     * A white sheet with a black outline and a folded upper right corner.
     */
    public static Image createDefaultImage()
    {
        BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        int fold = 8;
        // The outline is (4,1), (20,1), (27,9), (27,30), (4,30); the upper right corner is cut by
        // the 8-pixel fold.
        int[] xs = {4, SIZE - 4 - fold, SIZE - 5, SIZE - 5, 4};
        int[] ys = {1, 1, 1 + fold, SIZE - 2, SIZE - 2};
        g.setColor(Color.white);
        g.fillPolygon(xs, ys, xs.length);
        g.setColor(Color.black);
        g.drawPolygon(xs, ys, xs.length);
        // These are the fold's edges, from (20,1) down to (20,9) and across to (27,9).
        g.drawLine(SIZE - 4 - fold, 1, SIZE - 4 - fold, 1 + fold);
        g.drawLine(SIZE - 4 - fold, 1 + fold, SIZE - 5, 1 + fold);
        // Text lines every 4 pixels at y = 13, 17, 21 and 25, from x 8 to 23.
        for (int y = 1 + fold + 4; y < SIZE - 5; y += 4)
        {
            g.drawLine(8, y, SIZE - 9, y);
        }
        g.dispose();
        return image;
    }
}
