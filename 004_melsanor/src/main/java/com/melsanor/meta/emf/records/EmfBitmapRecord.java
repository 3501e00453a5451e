package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.BrushAttributes;
import com.melsanor.meta.dib.DibBitmap;

import java.io.DataInput;
import java.io.IOException;

/**
 * Base of the EMF records that draw a device-independent bitmap: the record bounds, the
 * destination and source rectangles (logical units), the offsets and sizes of the bitmap header
 * and bits (from the start of the record) and the bitmap itself.
 */
public abstract class EmfBitmapRecord extends EmfBoundedRecord
{
	/** SRCCOPY: records without a raster operation copy the source. */
	private static final int SRCCOPY = 0xCC;

	protected PAN_Rectangle recordBounds;
	private final PAN_CtlPoint destOrigin = new PAN_CtlPoint();
	/**
	 * Extents are kept as double so that computeTransform divides without integer truncation.
	 */
	private double destWidth;
	private double destHeight;
	private final PAN_CtlPoint srcOrigin = new PAN_CtlPoint();
	private double srcWidth;
	private double srcHeight;
	private int bitmapHeaderOffset;
	private int bitmapHeaderSize;
	private int bitmapBitsOffset;
	private int bitmapBitsSize;
	private final DibBitmap bitmap = new DibBitmap();
	/**
	 * This stays false until a bitmap has been read fully; getBitmap returns null until then, and
	 * also after a read that threw.
	 */
	private boolean bitmapRead;

	protected EmfBitmapRecord(ScratchBuffers scratch)
	{
		recordBounds = scratch.getBounds();
	}

	/**
	 * Reads the record bounds: left, top, right, bottom.
	 */
	protected final void readBounds(DataInput in) throws IOException
	{
		readRectangle(in, recordBounds);
	}

	/**
	 * Reads the destination origin and extent: x, y, cx, cy.
	 */
	protected final void readDestRect(DataInput in) throws IOException
	{
		readDestOrigin(in);
		readDestSize(in);
	}

	protected final void readDestOrigin(DataInput in) throws IOException
	{
		readPoint(in, destOrigin);
	}

	protected final void readDestSize(DataInput in) throws IOException
	{
		destWidth = in.readInt();
		destHeight = in.readInt();
	}

	protected final void readSrcOrigin(DataInput in) throws IOException
	{
		readPoint(in, srcOrigin);
	}

	protected void readSrcSize(DataInput in) throws IOException
	{
		srcWidth = in.readInt();
		srcHeight = in.readInt();
	}

	/**
	 * Reads offset and size of the bitmap header, then offset and size of the bitmap bits.
	 */
	protected final void readBitmapOffsets(DataInput in) throws IOException
	{
		bitmapHeaderOffset = in.readInt();
		bitmapHeaderSize = in.readInt();
		bitmapBitsOffset = in.readInt();
		bitmapBitsSize = in.readInt();
	}

	/**
	 * Reads the bitmap that follows the fixed part of the record.
	 *
	 * @param headerSize size of the fixed part of the record, its 8-byte header included
	 */
	protected final void readBitmap(DataInput in, int headerSize) throws IOException
	{
		// Cleared first so that a reused record without a bitmap never returns the previous one.
		bitmapRead = false;
		// A header size of zero means the record has no bitmap, and nothing more is read.
		if (bitmapHeaderSize == 0)
		{
			return;
		}
		// Offsets count from the record start, and headerSize bytes are already consumed. For
		// example, offset 76 with headerSize 76 gives gap 0; a negative gap would put the bitmap
		// inside the fixed part.
		int gap = bitmapHeaderOffset - headerSize;
		if (gap < 0)
		{
			throw new IOException("Invalid bitmap header offset: " + bitmapHeaderOffset);
		}
		in.skipBytes(gap);
		bitmap.readHeader(in, false);
		bitmap.readColorTable(in, false);
		// Bits normally follow the colour table. A positive gap is skipped, while zero or less
		// reads on from the current position.
		int bitsGap = bitmapBitsOffset - (bitmapHeaderOffset + bitmapHeaderSize);
		if (bitsGap > 0)
		{
			in.skipBytes(bitsGap);
		}
		bitmap.readBits(in, null, false);
		bitmapRead = true;
	}

	/**
	 * Reads the bitmap and makes its pixels of the given colour transparent.
	 */
	protected final void readBitmap(DataInput in, int headerSize, BrushAttributes transparentColor)
		throws IOException
	{
		readBitmap(in, headerSize);
		// Transparency is set only when a bitmap was actually read.
		if (bitmapRead)
		{
			bitmap.setTransparentColor(transparentColor.getColor());
		}
	}

	/**
	 * Appends to <code>transform</code> the mapping of the source rectangle of the bitmap onto the
	 * destination rectangle; without a source extent the bitmap keeps the destination size and
	 * without a destination extent the source size.
	 */
	protected final void computeTransform(Transform2D transform)
	{
		double sw = getSrcWidth();
		double sh = getSrcHeight();
		double dw = getDestWidth();
		double dh = getDestHeight();
		// A missing extent on one side takes the other side's. For example, dest 0x0 with src
		// 100x50 becomes dest 100x50, giving scale 1.
		if (dw == 0 && dh == 0)
		{
			dw = sw;
			dh = sh;
		}
		if (sw == 0 && sh == 0)
		{
			sw = dw;
			sh = dh;
		}
		// Source 100x50 onto dest 200x25 gives sx 2 and sy 0.5. The translation maps the source
		// origin onto the dest origin, and a zero source extent on one axis keeps scale 1 there.
		double sx = sw == 0 ? 1 : dw / sw;
		double sy = sh == 0 ? 1 : dh / sh;
		transform.applyTransform(new Transform2D(sx, 0, 0, sy,
			destOrigin.x - sx * srcOrigin.x, destOrigin.y - sy * srcOrigin.y));
	}

	/**
	 * @return the bitmap, or null when the record has none
	 */
	public DibBitmap getBitmap()
	{
		return bitmapRead ? bitmap : null;
	}

	/**
	 * @return the raster operation index (bits 16-23 of the ternary raster operation)
	 */
	public int getRasterOp()
	{
		// Records without a raster operation copy the source; subclasses may return their own.
		return SRCCOPY;
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		result.setRectangle(recordBounds);
		return result;
	}

	public PAN_CtlPoint getDestOrigin()
	{
		return destOrigin;
	}

	public double getDestWidth()
	{
		return destWidth;
	}

	public double getDestHeight()
	{
		return destHeight;
	}

	public PAN_CtlPoint getSrcOrigin()
	{
		return srcOrigin;
	}

	public double getSrcWidth()
	{
		return srcWidth;
	}

	public double getSrcHeight()
	{
		return srcHeight;
	}

	public int getBitmapHeaderOffset()
	{
		return bitmapHeaderOffset;
	}

	public int getBitmapHeaderSize()
	{
		return bitmapHeaderSize;
	}

	public int getBitmapBitsOffset()
	{
		return bitmapBitsOffset;
	}

	public int getBitmapBitsSize()
	{
		return bitmapBitsSize;
	}

	/**
	 * @return the name of a colour usage: 0 DIB_RGB_COLORS, 1 DIB_PAL_COLORS
	 */
	protected static String usageName(int usage)
	{
		switch (usage)
		{
			case 0: return "DIB_RGB_COLORS";
			case 1: return "DIB_PAL_COLORS";
			case 2: return "DIB_PAL_INDICES";
			default: return "unknown";
		}
	}
}
