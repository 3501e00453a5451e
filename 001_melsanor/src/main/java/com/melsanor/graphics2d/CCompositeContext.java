package com.melsanor.graphics2d;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * Pixel operation of a composite made by Graphics2DFactory.createComposite.
 */
public interface CCompositeContext
{
    /**
     * Combines src with dstIn and writes the result into dstOut.
     */
    public void compose(Raster src, Raster dstIn, WritableRaster dstOut);
}
