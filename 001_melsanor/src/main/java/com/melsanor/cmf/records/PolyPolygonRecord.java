/*
 * Reads several polygons stored as one point count per polygon, followed by all their points in
 * one flat array, and exposes fill and fill-rule flags. read checks every count before it indexes
 * an array and reuses the arrays from earlier reads when they are large enough. After a read the
 * arrays can therefore be longer than polyCount and pointCount, and callers must use those counts,
 * not array lengths. getBounds scans only the first pointCount points.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.IOException;

public class PolyPolygonRecord extends MetaRecord {
    public static final int TYPE_ALTERNATE = 0;

    public static final int TYPE_WINDING = 1;

    public static final int TYPE_OTHER = 2;

    private byte flags;

    private int polyCount;
    private int pointCount;
    private int[] pointCounts = null;
    private PAN_CtlPoint[] points = null;

    public void read(DataInput dataInput, RecordHeader header) throws IOException {
        // j is the next free slot in points, where the next polygon's points start.
        int j = 0;
        polyCount = dataInput.readInt();
        // A negative count would make the array allocation fail, so it is rejected as a corrupt
        // stream.
        if (polyCount < 0) {
            throw new IOException("Polygon count out of bounds: corrupted stream.");
        }
        ensureCountCapacity(polyCount);
        DoubleArrayReader.readInts(dataInput , pointCounts , 0 , polyCount );
        pointCount = dataInput.readInt();
        if (pointCount < 0) {
            throw new IOException("Point count out of bounds: corrupted stream.");
        }
        // The per-polygon counts are read before the total point count, so the point array is
        // sized only after all polygon counts are known.
        ensurePointCapacity(pointCount);
        for (int i = 0; i < polyCount; i++) {
            int pc = pointCounts[i];
            // Each polygon must fit into the slots still free: with pointCount 10 and j 7, a
            // polygon of 4 points is rejected because only 3 slots remain.
            if (pc < 0 || pc > pointCount - j) {
                throw new IOException("Polygon point count out of bounds: corrupted stream.");
            }
            DoubleArrayReader.readPoints(dataInput , points , j , pc );            
            j += pc;
        }
        // The flags byte follows the last point and must be read before the common record data.
        flags = dataInput.readByte();
        super.read(dataInput, header);
    }

    private void ensureCountCapacity(int count) {
        if (pointCounts == null) {
            pointCounts = new int[count];
        } else if (count > pointCounts.length) {
            // The old counts are discarded without copying, because the next step overwrites all
            // polyCount entries.
            pointCounts = new int[count];            
        }
    }

    private void ensurePointCapacity(int count) {
        if (points == null) {
            points = new PAN_CtlPoint[count];
        } else if (count > points.length) {
            // The existing point references are copied into the larger array before it replaces
            // the old one.
            PAN_CtlPoint[] buffer = new PAN_CtlPoint[count];
            System.arraycopy(points , 0 , buffer , 0 , points.length );
            points = buffer;            
        }
    }

    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }

    public PAN_Rectangle getBounds(PAN_Rectangle r) {
        double minX = 0;
        double minY = 0;
        double maxX = 0;
        double maxY = 0;
        // With no points, the rectangle stays at origin 0,0 with zero width and height.
        if (pointCount > 0) {
            double x = points[0].x;
            double y = points[0].y;
            minX = x;
            minY = y;
            maxX = x;
            maxY = y;
        }
        // The loop starts at 1 because the first point already set the minimum and maximum.
        for (int i = 1; i < pointCount; i++) {
            double x = points[i].x;
            double y = points[i].y;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        // A null argument gets a new rectangle, so callers may pass null.
        if (r == null) {
            r = new PAN_Rectangle();
        }
        r.setRectangle(minX, minY, maxX - minX, maxY - minY);
        return r;
    }

    public int getPolyCount() {
        return polyCount;
    }

    public int[] getPointCounts() {
        return pointCounts;
    }

    public int getPointCount() {
        return pointCount;
    }

    public PAN_CtlPoint[] getPoints() {
        return points;
    }

    public boolean isFilled() {
        // Bit 0x01 marks the polygons as filled.
        return (flags & 0x01) != 0;
    }

    public int getPolyType() {
        // Bits 1 and 2 give the fill rule: flags 0x05 gives (0x04) >> 1 = 2, which is TYPE_OTHER,
        // and the value is also filled.
        return (flags & 0x06) >> 1;
    }

}
