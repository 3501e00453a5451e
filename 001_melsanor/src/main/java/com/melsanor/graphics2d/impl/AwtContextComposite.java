package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CComposite;
import com.melsanor.graphics2d.CCompositeContext;

import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * java.awt.Composite whose pixels are combined by a CCompositeContext. The context is shared by
 * every drawing operation, so it is not disposed after each one.
 */
class AwtContextComposite implements CComposite, Composite
{
	private final CCompositeContext context;

	AwtContextComposite(CCompositeContext context)
	{
		this.context = context;
	}

	public CompositeContext createContext(ColorModel srcColorModel, ColorModel dstColorModel,
			RenderingHints hints)
	{
		// Each call returns a new wrapper, yet all of them forward to the same context. The color
		// models and hints are not passed on, so the context must handle whatever rasters it gets.
		return new CompositeContext()
		{
			public void compose(Raster src, Raster dstIn, WritableRaster dstOut)
			{
				context.compose(src, dstIn, dstOut);
			}

			public void dispose()
			{
			}
		};
	}
}
