package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Bitmap records in a meta file.
 */
public class BitmapRecord extends MetaRecord {
    /**
     * Not read in this class; width and height always come from the record header.
     */
    public static final int DEFAULT_WIDTH = 800;
    public static final int DEFAULT_HEIGHT = 300; 

    /** Point of origin of bitmap rectangle: */
    private PAN_CtlPoint origin = new PAN_CtlPoint();
    /** Pixel width of rectangular bitmap: */
    private int width;
    /** Pixel height of bitmap: */
    private int height;
    /** Horizontal resolution of bitmap: */
    private int xResolution;
    /** Vertical resolution of bitmap: */
    private int yResolution;
    /** 'world coordinate length of one bitmap pixel' ('pixel scale'): */
    private double scale;

    // pixel buffer returned by readBitmapRows
    private byte[] rowBuffer;

    // workspace for reading the header values
    private int[] values = new int[4];

    /**
     * Set by read(); readBitmapRows and skipRows pull pixel data from this same stream, so they
     * depend on its position.
     */
    private DataInput input = null; // input to read bitmap rows from

    // number of bitmap bytes consumed from the input:
    private int bytesConsumed;

    /**
     * True until the first readBitmapRows call after read(), so the clip start is skipped only
     * once per bitmap.
     */
    private boolean firstRow = true;

    /**
     * Sequentially reads bitmap rows from the input kept by
     * {@link #read(DataInput, RecordHeader)}. Each pixel is stored as one byte
     * (0 or 1) in the returned buffer, row after row; the most significant bit
     * of a bitmap byte is the left most pixel.
     * 
     * @param startRow
     *          not used
     * @param clipWidth
     *          the width, in pixels, to read from a bitmap row.
     * @param numRows
     *          the number of rows to read
     * @param e1
     *          the x coordinate (pixels) of the clipping start
     * @param g1
     *          the x coordinate (pixels) of the clipping end; before the first
     *          row the bytes between e1 and g1 are skipped
     * 
     * @return the pixel buffer, or <code>null</code> if it could not be
     *         allocated
     * 
     * @throws IOException
     */
    public byte[] readBitmapRows (int startRow, int clipWidth, int numRows,
            int e1, int g1) throws IOException {
        
        // Bytes needed for clipWidth pixels, rounded up: a clipWidth of 13 needs 2 bytes.
        int rowByteWidth = (clipWidth + 7) / 8;

        // number of bytes in a bitmap row:
        int linebytes = (width + 7) / 8;

        // Total bitmap bytes. All reads and skips below are capped by this, so they stop at the
        // end of the bitmap's data; e.g. width 800 gives 100 bytes per row, and height 300 gives
        // 30000 bytes.
        int rectBytes = linebytes * height;

        // One output byte per pixel: 2 row bytes and 10 rows need 160 bytes. The buffer is reused
        // across calls and only grows, so bytes past those written in this call keep old values.
        int bufferSize = rowByteWidth * 8 * numRows;
        // allocate pixel buffer
        if (rowBuffer == null || rowBuffer.length < bufferSize) {
            try {
                rowBuffer = new byte[bufferSize];
            } catch (java.lang.OutOfMemoryError oom) {
                // most likely caused by very large rectangular bitmaps
                System.out
                        .println("Out of memory when trying to allocate "
                                + bufferSize);
                // skip whole image
                input.skipBytes(rowByteWidth * height);
                // The buffer is left unchanged, so callers must check for null before using
                // pixels.
                return null;
            }
        }
        // skip values left from last row read:
        if (firstRow) {
            // Bytes from e1 to g1, rounded up, capped at the bytes left in the bitmap: e1 0 and g1
            // 20 give 3 bytes.
            int clipBytes = (g1 - e1 + 7) / 8;
            int skip = Math.min(rectBytes - bytesConsumed, clipBytes);
            if (skip > 0) {
                input.skipBytes(skip);
                bytesConsumed += skip;
            }
            firstRow = false;
        }
        int index = 0;
        // read 'numRows' bitmap lines:
        for (int i = 0; i < numRows; i++) {
            // read a single line:
            for (int j = 0; j < rowByteWidth && rectBytes > bytesConsumed; j++) {

                byte bits = (byte) input.readUnsignedByte();
                bytesConsumed++;

                // Padding bits past clipWidth in the last byte are dropped, so each row fills
                // exactly clipWidth entries and rows are packed back to back.
                for (int k = 0; k < 8 && j * 8 + k < clipWidth; k++) {
                    // The shift sign-extends the byte, but the mask keeps one bit; bit 7 - k is
                    // pixel k, so the high bit is the leftmost pixel.
                    rowBuffer[index++] = (byte) ((bits >> 7 - k) & 1);
                }
            }
            // skip rest values in this row

            int skip = Math.min(linebytes * height - bytesConsumed, linebytes
                    - rowByteWidth);
            // Skips the unread tail of the row, capped at the bytes left, so bytesConsumed keeps
            // matching the stream position.
            if (skip > 0) {
                input.skipBytes(skip);
                bytesConsumed += skip;
            }
        }
        return rowBuffer;
    }

    /**
     * Skips lineBytes * numRows bytes and counts them as consumed; the caller supplies the row
     * byte width.
     */
    public void skipRows (int lineBytes, int numRows) throws IOException {
        int linebytes = lineBytes * numRows;
        input.skipBytes(linebytes);
        bytesConsumed += linebytes;

    }

    /**
     * Reads the bitmap header. The pixel rows are not read here; the input is
     * kept so that they can be read later with
     * {@link #readBitmapRows(int, int, int, int, int)}.
     * 
     * @param dataInput
     *          the data input attached to a metafile resource.
     */
    public void read (DataInput dataInput, RecordHeader header) throws IOException {
        // The stream order is two origin ints, then x and y resolution, height, width (height
        // before width), then a scale flag byte and an optional double.
        int[] values = this.values;
        DataReader.readInts(dataInput, 2, values);
        origin.x = values[0];
        origin.y = values[1];
        DataReader.readInts(dataInput, 4, values);
        xResolution = values[0];
        yResolution = values[1];
        height = values[2];
        width = values[3];
        // A zero flag means no scale is stored; scale 0.0 then stands for one world unit per
        // pixel.
        boolean hasScale = dataInput.readByte() != 0;
        scale = hasScale ? dataInput.readDouble() : 0.0;
        // The pixel rows follow the header, so later row reads rely on this stream not being moved
        // in between.
        input = dataInput;
        // reset byte count for reading rows out of this bitmap
        bytesConsumed = 0;
        // Resets the row state so a reused record starts a new bitmap from its first byte.
        firstRow = true;
    }

    /**
     * Accepts the visitor.
     */
    public void accept (RecordVisitor visitor) throws IOException,
            InterruptedException {
        visitor.visit(this);
    }

    /**
     * Fills the given rectangle with the bounds of this record, starting at
     * the origin and with a negated height.
     * 
     * @return the rectangle <code>r</code>.
     * @param r
     *          the rectangle to fill.
     */
    public PAN_Rectangle getBounds (PAN_Rectangle r) {
        // With no scale, pixels count as world units; width 800 at scale 0.5 gives 400.
        double mx = scale == 0.0 ? (double) width : (double) width * scale;
        double my = scale == 0.0 ? (double) height : (double) height * scale;
        // height is passed negated
        r.setRectangle(origin.x, origin.y, mx, -my);
        return r;
    }

    /**
     * Returns the origin where the bitmap resides.
     */
    public PAN_CtlPoint getOrigin () {
        return origin;
    }

    /** Returns the pixel width of the bitmap. */
    public int getWidth () {
        return width;
    }

    /** Returns the pixel height of the bitmap. */
    public int getHeight () {
        return height;
    }

    /** Returns the horizontal device resolution of the source bitmap. */
    public int getXResolution () {
        return xResolution;
    }

    /** Returns the vertical device resolution of the source bitmap. */
    public int getYResolution () {
        return yResolution;
    }

    /** Returns the meta space length of a pixel. */
    public double getScale () {
        return scale;
    }
}
