package com.melsanor.cmf.model;

import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.io.Streamable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The outline of one font glyph: its font (type and index), character code,
 * cell width and height, fill mode and the path points. Each point has an
 * operation byte (0 move, 1 line, 2 close) and x, y doubles.
 */
public class ModelIndex implements Streamable {

    public static final int OP_MOVE  = 0;
    public static final int OP_LINE  = 1;
    public static final int OP_CLOSE = 2;

    private byte     fontType;
    /**
     * -1 until a glyph has been read.
     */
    private int      fontIndex = -1;
    private int      charCode;
    private double   width;
    private double   height;
    private byte     fillMode;
    private int      pointCount;
    private byte[]   ops = new byte[0];
    private double[] coords = new double[0];

    public int getFontType() {
        return fontType;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public int getCharCode() {
        return charCode;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public int getFillMode() {
        return fillMode;
    }

    public int getPointCount() {
        return pointCount;
    }

    /**
     * Same value as getPointCount: one path element per point.
     */
    public int getPathSize() {
        return pointCount;
    }

    /** Glyphs differ in size, so the glyph tables record the offset of each. */
    public static int recordSize() {
        // -1 marks a variable record size. Glyphs must be found through their recorded offsets,
        // not as index times size.
        return -1;
    }

    /**
     * Reads the glyph as it stands in the page stream (and in its band table).
     */
    public void read(DataInput in) throws IOException {
        fontType  = in.readByte();
        fontIndex = in.readInt();
        charCode  = in.readInt();
        width     = in.readDouble();
        height    = in.readDouble();
        fillMode  = in.readByte();
        pointCount = in.readInt();
        if (pointCount < 0) {
            throw new IOException("invalid glyph point count: " + pointCount);
        }
        // The arrays are only grown, never shrunk, so pointCount gives the number of valid points,
        // not the array length. coords holds x and y of point i at 2i and 2i+1; for example, 3
        // points use 6 coordinates.
        if (ops.length < pointCount) {
            ops = new byte[pointCount];
            coords = new double[2 * pointCount];
        }
        // Each point is one op byte followed by x and y doubles, 17 bytes in all, the same layout
        // writeTo writes.
        for (int i = 0; i < pointCount; i++) {
            ops[i] = in.readByte();
            coords[2 * i] = in.readDouble();
            coords[2 * i + 1] = in.readDouble();
        }
    }

    public void readFrom(DataInput in) throws IOException {
        read(in);
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(fontType);
        out.writeInt(fontIndex);
        out.writeInt(charCode);
        out.writeDouble(width);
        out.writeDouble(height);
        out.writeByte(fillMode);
        out.writeInt(pointCount);
        for (int i = 0; i < pointCount; i++) {
            out.writeByte(ops[i]);
            out.writeDouble(coords[2 * i]);
            out.writeDouble(coords[2 * i + 1]);
        }
    }

    /**
     * Replaces the contents of the path with the outline of this glyph.
     *
     * @return the path, or <code>null</code> when the glyph has no points
     */
    public CGeneralPath fillPath(CGeneralPath path) {
        // An empty glyph gives null, and the passed path is then left as it was, because reset
        // comes after this check.
        if (path == null || pointCount == 0) {
            return null;
        }
        path.reset();
        for (int i = 0; i < pointCount; i++) {
            switch (ops[i]) {
            case OP_MOVE:
                path.moveTo(coords[2 * i], coords[2 * i + 1]);
                break;
            case OP_LINE:
                path.lineTo(coords[2 * i], coords[2 * i + 1]);
                break;
            // Any op other than move or line closes the subpath, not only OP_CLOSE.
            default:
                path.closePath();
                break;
            }
        }
        return path;
    }

    /**
     * Same as fillPath.
     */
    public CGeneralPath toPath(CGeneralPath path) {
        return fillPath(path);
    }

}
