package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;

/**
 * One tile of a TileStack: the image of one column and row of the stack's grid and the status of
 * its rendition (0 not rendered, else the status the TileRenderer returned, 3 complete).
 */
class ImageTile
{
	private final TileStack stack;
	private final int column;
	private final int row;
	private Image image;
	private int state = 0;
	private volatile boolean rendering = false;
	/**
	 * Set when the rendition running now is cancelled; its result is then not kept.
	 */
	private volatile boolean canceled = false;
	/**
	 * When set, the component is repainted once the tile is rendered.
	 */
	private boolean updatesEnabled = false;
	private final Object paintLock = new Object();
	/**
	 * Held while drawing into the image and while recycling it, so an image is never handed back
	 * in the middle of a rendition.
	 */
	private final Object imageLock = new Object();

	ImageTile(TileStack stack, int column, int row, Image image)
	{
		this.stack = stack;
		this.column = column;
		this.row = row;
		this.image = image;
	}

	int getColumn()
	{
		return column;
	}

	int getRow()
	{
		return row;
	}

	boolean matchesPosition(int column, int row)
	{
		return this.column == column && this.row == row;
	}

	Image getImage()
	{
		return image;
	}

	int getState()
	{
		return state;
	}

	boolean isComplete()
	{
		return state == 3;
	}

	boolean isRendering()
	{
		return rendering;
	}

	void setUpdatesEnabled(boolean updatesEnabled)
	{
		this.updatesEnabled = updatesEnabled;
	}

	Object getPaintLock()
	{
		return paintLock;
	}

	Object getImageLock()
	{
		return imageLock;
	}

	boolean intersects(PAN_CtlRange area)
	{
		return area != null && stack.getTileRange(this).intersects(area);
	}

	/**
	 * Marks the tile for a new rendition.
	 */
	void reset()
	{
		state = 0;
	}

	/**
	 * Stops the rendition in progress from being kept; the tile is rendered again later.
	 */
	void cancelRendition()
	{
		// Only a rendition that is running can be cancelled; on an idle tile this does nothing.
		if (rendering)
		{
			canceled = true;
		}
	}

	/**
	 * Hands the image back to the renderer for reuse.
	 */
	void recycle()
	{
		synchronized (imageLock)
		{
			if (image != null)
			{
				TileRenderer2 renderer = stack.getRenderer();
				if (renderer != null)
				{
					// The image goes back to the renderer's cache. It is flushed only when the
					// stack has no renderer.
					renderer.cacheImage(image, null);
				}
				else
				{
					image.flush();
				}
				image = null;
			}
			state = 0;
		}
	}

	/**
	 * Renders the tile's area, given by the options, into its image.
	 */
	void render(TileRenderer target, RenderOptions options) throws InterruptedException
	{
		int result = 0;
		rendering = true;
		// Reset at the start, so a cancel from an earlier rendition does not discard this one.
		canceled = false;
		try
		{
			synchronized (imageLock)
			{
				if (image == null)
				{
					// A recycled tile renders nothing. The finally block leaves its state at 0,
					// and the repaint below is skipped.
					return;
				}
				Graphics g = image.getGraphics();
				try
				{
					Color background = options.getBackgroundColor();
					g.setColor(background != null ? background : Color.white);
					// The whole image is cleared first, because a reused image still holds the
					// previous tile.
					g.fillRect(0, 0, image.getWidth(null), image.getHeight(null));
					result = target.render(g, options);
				}
				finally
				{
					g.dispose();
				}
			}
		}
		finally
		{
			// This also runs when render throws. result is still 0 then, so the tile counts as not
			// rendered.
			state = canceled ? 0 : result;
			rendering = false;
		}
		// The repaint happens only after render has returned normally.
		if (updatesEnabled && options.getComponent() instanceof java.awt.Component)
		{
			((java.awt.Component) options.getComponent()).repaint(10);
		}
	}

	public String toString()
	{
		return "ImageTile[" + column + ", " + row + ", state " + state + "]";
	}
}
