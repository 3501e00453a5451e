package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * A block insertion record (VECMETAREC_BLOCKINSERT) holding an origin, a
 * width, height and depth, and a transformation matrix.
 *
 */
public class BlockInsertRecord extends MetaRecord {
    private int originX;
    private int width;
    private int height;
    private int depth;
    private HMatrix matrix = new HMatrix();
    private int originY;
    /**
     * This scratch buffer is reused by every read. Four slots cover the largest read here, which
     * takes three ints.
     */
    private int[] values = new int[4];

    /**
     * Reads data.
     */
    public void read(DataInput in, RecordHeader header) throws IOException {
        // The stream order is origin, then width, height and depth, then the matrix, then the
        // common fields. Reordering these reads shifts every later field.
        DataReader.readInts(in, 2, values); // orginX & y
        this.originX = values[0];
        this.originY = values[1];

        DataReader.readInts(in, 3, values); // width, height & depth
        this.width = values[0];
        this.height = values[1];
        this.depth = values[2];

        DataReader.readMatrix(in, this.matrix);

        // hasHandle() is not overridden, so the base read consumes nothing and the handle stays
        // -1.
        super.read(in, header);
    }

    /**
     * Accepts the visitor, which implements operations based upon the
     * given type of record.
     * @param client the visitor
     * @throws IOException
     * @throws InterruptedException
     */
    public void accept(RecordVisitor client) throws IOException,
            InterruptedException {
        client.visit(this);
    }


    /**
     * Returns bounds of the record.
     * @param bounds the bounds
     * @return always <code>null</code>
     */
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Returns null, not the argument, so callers must check for null before using the result.
        return null;
    }


    /**
     * Gets X value.
     * @return the X value
     */
    public int getOriginX() {
        return originX;
    }

    /**
     * Gets width.
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets height.
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Gets depth.
     * @return the depth
     */
    public int getDepth() {
        return depth;
    }

    /**
     * Gets the transformation matrix.
     * @return the matrix
     * @see com.melsanor.core.HMatrix
     */
    public HMatrix getMatrix() {
        return matrix;
    }

    /**
     * Gets Y value.
     * @return the Y value
     */
    public int getOriginY() {
        return originY;
    }
}
