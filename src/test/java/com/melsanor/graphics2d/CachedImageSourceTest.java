/*
 * Gives CachedImageSource a producer for four bytes that the toolkit cannot decode, once directly
 * and once through a FilteredImageSource drawn into a BufferedImage. The test checks that
 * production ends with an error and that drawing returns. The 10-second timeout turns a blocked
 * production into a failure.
 */
package com.melsanor.graphics2d;

import static org.junit.Assert.assertEquals;

import com.melsanor.graphics2d.base.CachedImageSource;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;

import org.junit.Test;

/** A cache over an image file that cannot be decoded reports the error instead of blocking. */
public class CachedImageSourceTest {

    private static ImageProducer brokenFile() {
        return Toolkit.getDefaultToolkit().createImage(new byte[] { 1, 2, 3, 4 }).getSource();
    }

    @Test(timeout = 10000)
    public void brokenSourceEndsProductionWithError() {
        // Starts at -1, which no ImageConsumer status uses, so the assertion fails if
        // imageComplete is never called.
        final int[] status = { -1 };
        ImageConsumer consumer = new ImageFilter() {
            public void imageComplete(int s) {
                status[0] = s;
            }
        };
        new CachedImageSource(brokenFile()).startProduction(consumer);
        // The check right after startProduction relies on imageComplete having been called by the
        // time it returns.
        assertEquals(ImageConsumer.IMAGEERROR, status[0]);

        Image image = Toolkit.getDefaultToolkit().createImage(
                new FilteredImageSource(new CachedImageSource(brokenFile()), new ImageFilter()));
        Graphics2D g = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB).createGraphics();
        // Drawing with no observer makes the toolkit produce the image through the cache. The test
        // needs only that this returns within the timeout.
        g.drawImage(image, 0, 0, null);
        g.dispose();
    }
}
