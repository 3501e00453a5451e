package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.BinaryWriter;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A rectangular grid of related points.  The grid has a row count and a
 * column count, and two vectors, a row step vector and a column step
 * vector, which locate each point of the grid.
 */
public class PointGrid extends Attribute {

    /**
     * kind is copied by copyFrom but is neither read nor written, so a grid read from a stream
     * keeps kind 0.
     */
    private int    kind    = 0;
    private int    rows    = 0;
    private int    cols    = 0;
    //  row and column step vectors
    private PAN_CtlPoint rowStep  = new PAN_CtlPoint();
    private PAN_CtlPoint colStep  = new PAN_CtlPoint();

    public PointGrid() {
    }

    /**
     * The argument is ignored.
     */
    PointGrid(int i) {
    }

    public PointGrid(PointGrid that) {
        copyFrom(that);
    }

    void readBody(DataInput in) throws IOException {
        rows = in.readInt();
        cols = in.readInt();
        DoubleArrayReader.readVector(in, rowStep);
        DoubleArrayReader.readVector(in, colStep);
    }

    public void copyFrom(PointGrid that) {
        kind = that.getKind();
        rows = that.getRows();
        cols = that.getCols();
        rowStep.setPoint(that.getRowStep());
        colStep.setPoint(that.getColStep());
    }

    public final int getKind() {
        return kind;
    }

    public final int getRows() {
        return rows;
    }

    public final int getCols() {
        return cols;
    }

    public final PAN_CtlPoint getRowStep() {
        return rowStep;
    }

    public final PAN_CtlPoint getColStep() {
        return colStep;
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(rows);
        out.writeInt(cols);
        BinaryWriter.writeVector(out, rowStep);
        BinaryWriter.writeVector(out, colStep);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    /**
     * The sum is 56, and it has to match what writeTo emits.
     */
    public static int recordSize() {
        //  4-int rows, 4-int cols, 24-point rowStep, 24-point colStep
        return 4 + 4 + 24 + 24;
    }

    /**
     * Each step vector is passed as both source and destination, and the returned point replaces
     * the field.
     */
    public void transform(Transform2D xform) {
        rowStep = xform.transform(rowStep, rowStep);
        colStep = xform.transform(colStep, colStep);
    }

    public int getCount() {
        return rows * cols;
    }

    /**
     * pointAt returns this one shared object, so each call overwrites the point returned by the
     * previous call. Callers must copy it if they need to keep it.
     */
    PAN_CtlPoint scratchPoint = null;
    private PAN_CtlPoint getScratchPoint() {
        if (scratchPoint == null) {
            scratchPoint = new PAN_CtlPoint();
        }
        return scratchPoint;
    }

    /**
     * The index runs in row-major order from a grid origin at (0,0). With cols = 3, index 7 gives
     * row 2 and col 1, which is 2 * rowStep + 1 * colStep. A cols value of 0 throws
     * ArithmeticException.
     */
    public PAN_CtlPoint pointAt(int index) {
        int row = index / cols;
        int col = index - row * cols;
        PAN_CtlPoint p = getScratchPoint();
        p.setPoint(row * rowStep.x + col * colStep.x,
                      row * rowStep.y + col * colStep.y);
        return p;
    }

    /**
     * Adds the extent of the grid to a range.  Adding two corners is not
     * enough, because the step vectors may be rotated.
     */
    public PAN_CtlRange expandRange(PAN_CtlRange range) {
        // The range's bounds are captured before any add, because every add may move min and max.
        double x1 = range.max.x;
        double x2 = range.min.x;
        double y1 = range.max.y;
        double y2 = range.min.y;
        // The offsets span rows - 1 and cols - 1 steps; with rows = 3 and rowStep (2, 0), dx1 is
        // 4. A single row or column gives a zero offset.
        double dx1 = rowStep.x * (rows - 1);
        double dy1 = rowStep.y * (rows - 1);
        double dx2 = colStep.x * (cols - 1);
        double dy2 = colStep.y * (cols - 1);
        range.add(x2 + dx1, y1 + dy1);
        range.add(x2 + dx2, y1 + dy2);
        range.add(x2 + dx2 + dx1, y1 + dy2 + dy1);
        range.add(x1 + dx1, y2 + dy1);
        range.add(x1 + dx2, y2 + dy2);
        range.add(x1 + dx2 + dx1, y2 + dy2 + dy1);
        return range;
    }

}
