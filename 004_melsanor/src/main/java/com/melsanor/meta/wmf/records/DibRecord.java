package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.dib.DibBitmap;

import java.awt.Rectangle;

/**
 * Base of the bitmap records (DIBBITBLT, DIBSTRETCHBLT, STRETCHDIB): the ternary raster
 * operation, the source and destination rectangles (logical units; a negative destination
 * extent mirrors the bitmap) and the device-independent bitmap when the record carries one.
 */
public abstract class DibRecord
	extends WmfRecord
{
    protected int rasterOperation;
    protected boolean bitmapFlag;
    protected Rectangle sourceRect = new Rectangle();
    protected Rectangle destRect = new Rectangle();
    protected DibBitmap bitmap = new DibBitmap();
    private PAN_Rectangle bounds = new PAN_Rectangle();
    private Transform2D transform = new Transform2D();

    /**
     * Sets up the record from its header before the parameters are read.
     */
    protected void prepare(WmfRecordHeader hdr)
    {
        initBitmapFlag(hdr);
    }

    /**
     * A bitmap follows the parameters when the record is longer than the fixed part; the fixed
     * part takes (function >> 8) + 3 words.
     */
    protected void initBitmapFlag(WmfRecordHeader hdr)
    {
        // For a function of 0x0940 the fixed part is 9 + 3 = 12 words: a size of 12 means no
        // bitmap follows, and 13 or more means one does.
        bitmapFlag = hdr.getSize() > ((hdr.getFunction() >> 8) + 3);
    }

    public boolean hasBitmap()
    {
        return bitmapFlag;
    }

    /**
     * Computes the destination bounds and the mirroring transform once the rectangles are read.
     */
    protected void finishRead()
    {
        double x = destRect.x;
        double y = destRect.y;
        double w = destRect.width;
        double h = destRect.height;
        transform.identity();
        // With both extents non-negative the transform stays the identity, so the bitmap draws
        // unmirrored.
        if (w < 0 || h < 0)
        {
            // mirror about the destination rectangle: x' = 2x + w - x for a negative width
            transform.setMatrix(w < 0 ? -1 : 1, 0, 0, h < 0 ? -1 : 1);
            // x 10 and width -4 give an offset of 2*10 - 4 = 16, so x' = 16 - x maps 10 to 6 and 6
            // to 10, swapping the ends of 6..10.
            transform.setOffset(w < 0 ? 2 * x + w : 0, h < 0 ? 2 * y + h : 0);
        }
        // Bounds always get a non-negative size: x 10 and width -4 give x 6 and width 4.
        bounds.setRectangle(Math.min(x, x + w), Math.min(y, y + h), Math.abs(w), Math.abs(h));
    }

    /**
     * @return the raster operation index (bits 16-23 of the ternary raster operation)
     */
    public int getRasterOp()
    {
        // Takes the index out of the full code: 0x00CC0020 gives 0xCC, which getRasterOpName names
        // SRCCOPY.
        return (rasterOperation >>> 16) & 0xFF;
    }

    public DibBitmap getBitmap()
    {
        // Null when the record has no bitmap, even though the bitmap object always exists.
        return hasBitmap() ? bitmap : null;
    }

    /**
     * @return the transform that mirrors the bitmap for negative destination extents
     */
    public Transform2D getTransform()
    {
        return transform;
    }

    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle rect)
    {
        // A null argument asks for a new rectangle.
        if (rect == null)
        {
            rect = new PAN_Rectangle();
        }
        rect.setRectangle(bounds);
        return rect;
    }

    /**
     * @return the name of a raster operation index the renderer handles, or null
     */
    public static String getRasterOpName(int op)
    {
        // Keyed by the index from getRasterOp, not by the full 32-bit code.
        switch (op)
        {
            case 0x00: return "BLACKNESS";
            case 0x05: return "DPon";
            case 0x0a: return "DPna";
            case 0x0f: return "Pn";
            case 0x11: return "NOTSRCERASE";
            case 0x22: return "DSna";
            case 0x33: return "NOTSRCCOPY";
            case 0x44: return "SRCERASE";
            case 0x50: return "PDna";
            case 0x55: return "DSTINVERT";
            case 0x5a: return "PATINVERT";
            case 0x5f: return "DPan";
            case 0x66: return "SRCINVERT";
            case 0x77: return "DSan";
            case 0x88: return "SRCAND";
            case 0x99: return "DSxn";
            case 0xa0: return "DPa";
            case 0xa5: return "PDxn";
            case 0xaa: return "D";
            case 0xaf: return "DPno";
            case 0xbb: return "MERGEPAINT";
            case 0xc0: return "MERGECOPY";
            case 0xcc: return "SRCCOPY";
            case 0xdd: return "SDno";
            case 0xee: return "SRCPAINT";
            case 0xf0: return "PATCOPY";
            case 0xf5: return "PDno";
            case 0xfa: return "DPo";
            case 0xff: return "WHITENESS";
            default: return null;
        }
    }

    @Override
    public String toString()
    {
        return super.toString() + " rop=0x" + Integer.toHexString(rasterOperation)
            + " src=" + sourceRect + " dest=" + destRect
            + (hasBitmap() ? " bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() : "");
    }
}
