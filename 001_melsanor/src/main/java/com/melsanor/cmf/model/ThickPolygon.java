/*
 * Stores a thick polyline as a list of eight-double segments plus flags, a width and an end point,
 * reads and writes them, and traces the closed outline into a polygon the caller passes in.
 * buildOutline walks the segments forward along one side, across the far end, back along the other
 * side and across the near end. It uses each segment's stored corners or, for the last segment,
 * corners computed from the end point and a unit normal. With flag 0x80 set, the sign of a
 * segment's angle decides on which pass that corner becomes an arc from the shared static
 * TraceCollector. Flag 4 rounds both ends with arcs.
 */
package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.io.BinaryWriter;
import com.melsanor.io.DoubleArrayReader;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A thick polyline.  Each segment holds a start point, a length, two
 * corner points and an angle; the path also has flags, a width and an
 * end point, from which its outline polygon can be built.
 */
public class ThickPolygon extends Attribute {

    /**
     * Indices into one segment array, labelled by toString as follows: 0 and 1 the start, 2 the
     * length, 3 and 4 the first corner, 5 and 6 the second corner, 7 the angle.
     */
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;
    private static final int SLOT_6 = 6;
    private static final int SLOT_7 = 7;
    private static final int SLOT_8 = 8;

    /**
     * A single helper shared by all instances and passed explicitly to every addArc call.
     */
    private static TraceCollector arcHelper  = new TraceCollector();

    private int     polyId = -1;

    private List    segments = new ArrayList();

    /**
     * Kept apart from segments.size(); after readBody with a non-negative count the two agree, but
     * writeTo loops on this count while the outline code uses the list size.
     */
    private int     segmentCount;
    private int     flags;
    private double  width;
    private PAN_CtlPoint endPoint = new PAN_CtlPoint();

    ThickPolygon() {
    }

    ThickPolygon(int i) {
        polyId = i;
    }

    void readBody(DataInput in) throws IOException {
        int n;
        n = in.readInt();
        segmentCount = n;
        // Because the list is cleared first, it holds exactly i arrays at step i, so each segment
        // gets a fresh array and the old ones are dropped.
        segments.clear();
        double[] segment;
        for (int i = 0; i < n; i++) {
            segment = null;
            if (i < segments.size()) {
                segment = (double[]) segments.get(i);
            }
            if (segment == null) {
                segment = new double[8];
            }
            segment[SLOT_0] = in.readDouble();
            segment[SLOT_1] = in.readDouble();
            segment[SLOT_2] = in.readDouble();
            segment[SLOT_3] = in.readDouble();
            segment[SLOT_4] = in.readDouble();
            segment[SLOT_5] = in.readDouble();
            segment[SLOT_6] = in.readDouble();
            segment[SLOT_7] = in.readDouble();
            segments.add(segment);
        }
        flags = in.readInt();
        width = in.readDouble();
        DoubleArrayReader.readPoint(in, endPoint);
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeInt(segmentCount);
        double[] segment;
        for (int i = 0; i < segmentCount; i++) {
            segment = (double[]) segments.get(i);
            out.writeDouble(segment[SLOT_0]);
            out.writeDouble(segment[SLOT_1]);
            out.writeDouble(segment[SLOT_2]);
            out.writeDouble(segment[SLOT_3]);
            out.writeDouble(segment[SLOT_4]);
            out.writeDouble(segment[SLOT_5]);
            out.writeDouble(segment[SLOT_6]);
            out.writeDouble(segment[SLOT_7]);
        }
        out.writeInt(flags);
        out.writeDouble(width);
        BinaryWriter.writePoint(out, endPoint);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    public static int unsetValue() {
        return -1;
    }

    public final int getSegmentCount() {
        return segmentCount;
    }

    /**
     * For the last segment p starts at endPoint, otherwise at the next segment's start, and is
     * then offset by this segment's start values; segmentUnit, segmentNormal and segmentNormalUnit
     * all build on this vector.
     */
    private final PAN_CtlPoint segmentStart(int i, PAN_CtlPoint p) {
        if (i == segments.size() - 1) {
            p.setPoint(endPoint);
            double[] segment = (double[]) segments.get(i);
            p.offset(segment[SLOT_0], segment[SLOT_1]);
        } else {
            double[] nextSegment = (double[]) segments.get(i + 1);
            p.setPoint(nextSegment[SLOT_0], nextSegment[SLOT_1]);
            double[] segment = (double[]) segments.get(i);
            p.offset(segment[SLOT_0], segment[SLOT_1]);
        }
        return p;
    }

    private PAN_CtlPoint segmentUnit(int i, PAN_CtlPoint p) {
        p = segmentStart(i, p);
        // Divides by the stored length in slot 2; a zero length gives infinite or NaN coordinates
        // rather than an exception.
        p.scale(1.0d / ((double[]) segments.get(i)) [SLOT_2]);
        return p;
    }

    /**
     * Computes a vector normal to the segment at the index provided.
     */
    private PAN_CtlPoint segmentNormal(int i, PAN_CtlPoint p) {
        // Turns (x, y) into (-y, x), a quarter turn: (3, 0) becomes (0, 3).
        p = segmentStart(i, p);
        double r  = p.x;
        p.x = -p.y;
        p.y = r;
        return p;
    }

    /**
     * Rotates and divides by the segment length in one step: vector (3, 0) with length 3 gives (0,
     * 1).
     */
    private final PAN_CtlPoint segmentNormalUnit(int i, PAN_CtlPoint p) {
        p = segmentStart(i, p);
        double len = ((double[]) segments.get(i)) [SLOT_2];
        double r   = p.x;
        p.x = -p.y / len;
        p.y = r / len;
        return p;
    }

    public final PAN_CtlPolygon buildOutline(PAN_CtlPolygon poly, PAN_CtlPoint scratch) {
        // Resetting npoints empties the caller's polygon before refilling it. An empty segment
        // list makes the first cornerPoint call throw IndexOutOfBoundsException. The scratch point
        // is overwritten throughout.
        poly.npoints = 0;
        boolean extrapolate = (flags & 0x80) != 0;
        boolean roundEnd    = (flags & 4) != 0;
        int n = segments.size();
        PAN_CtlPoint p = scratch, p2;
        double[] segment;
        poly.addPoint(cornerPoint(0, SLOT_0, p));
        for (int i = 1; i < n; i++) {
            // On the forward pass a segment whose angle is positive, or any segment when flag 0x80
            // is off, adds its first stored corner; otherwise an arc is built from the unit
            // normal, the width, the segment start and its angle.
            if (!extrapolate || segmentSide(i) == 0) {
                poly.addPoint(cornerPoint(i, SLOT_0, p));
                continue;
            }
            //  round off the corner
            p = segmentNormalUnit(i, p);
            segment = (double[]) segments.get(i);
            TraceCollector.addArc(arcHelper, p, width, segment[SLOT_0], segment[SLOT_1], segment[SLOT_7], poly);
        }
        // A round end draws an arc with angle PI around endPoint; otherwise the last segment's two
        // computed end corners close the far end.
        if (roundEnd) {
            p = segmentNormalUnit(n - 1, p);
            TraceCollector.addArc(arcHelper, p, width, endPoint.x, endPoint.y, Math.PI, poly);
        } else {
            poly.addPoint(cornerPoint(n - 1, SLOT_2, p));
            poly.addPoint(cornerPoint(n - 1, SLOT_3, p));
        }
        for (int i = n - 1; i > 0; i--) {
            // Mirror of the forward test: an angle at or below zero keeps the second stored corner
            // here, and a positive angle gets an arc with the normal flipped to the other side.
            if (!extrapolate || segmentSide(i) == 1) {
                poly.addPoint(cornerPoint(i, SLOT_1, p));
                continue;
            }
            p = segmentNormalUnit(i, p);
            p.scale(-1.0d);
            segment = (double[]) segments.get(i);
            TraceCollector.addArc(arcHelper, p, width, segment[SLOT_0], segment[SLOT_1], segment[SLOT_7], poly);
        }
        poly.addPoint(cornerPoint(0, SLOT_1, p));
        // A round start adds an arc with angle -PI around segment 0's start, after that segment's
        // second corner has been added.
        if (roundEnd) {
            p2 = segmentNormalUnit(0, p);
            segment = (double[]) segments.get(0);
            TraceCollector.addArc(arcHelper, p2, width, segment[SLOT_0], segment[SLOT_1], -Math.PI, poly);
        }
        //  complete the polygon by adding the first point
        poly.addPoint(poly.points [0]);
        return poly;
    }

    /**
     * Returns one of the four corners of the segment at the given index:
     * 0 and 1 are the corners at its start, 2 and 3 the corners at its end.
     */
    private PAN_CtlPoint cornerPoint(int index, int which, PAN_CtlPoint p) {
        double[] segment     = (double[]) segments.get(index);
        // The last segment has no successor, so its end corners are computed instead of read.
        double[] nextSegment = index == segments.size() - 1 ? null :
                               (double[]) segments.get(index + 1);
        switch (which) {
            case SLOT_0:
                p.setPoint(segment[SLOT_3], segment[SLOT_4]);
                break;
            case SLOT_1:
                p.setPoint(segment[SLOT_5], segment[SLOT_6]);
                break;
            case SLOT_2:
                // An inner segment's end corners are the next segment's start corners, so adjacent
                // segments share those points.
                if (nextSegment != null) {
                    p.setPoint(nextSegment[SLOT_3], nextSegment[SLOT_4]);
                } else {
                    //  unit normal scaled by the width, moved to the end point
                    p = segmentNormalUnit(index, p);
                    // Example: unit normal (0, 1), width 2 and end point (10, 0) give (0, -2) and
                    // then (10, -2) here, and (10, 2) in the SLOT_3 case.
                    p.scale(-width);
                    p.translate(endPoint);
                }
                break;
            case SLOT_3:
                if (nextSegment != null) {
                    p.setPoint(nextSegment[SLOT_5], nextSegment[SLOT_6]);
                } else {
                    //  unit normal scaled by the width, moved to the end point
                    p = segmentNormalUnit(index, p);
                    p.scale(width);
                    p.translate(endPoint);
                }
                break;
        }
        return p;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("ThickPoly : id = " + polyId
                   + ", count =  " + segmentCount
                   + ", flags =  " + flags
                   + " width = " + width
                   + " segments = " + segments.size()
                   + " end point = " + endPoint);
        double[] segment;
        for (int i = 0; i < segments.size(); i++) {
            segment = (double[]) segments.get(i);
            buf.append(" segment " + i + " = ");
            buf.append(" start = "
                       + segment [SLOT_0] + ", " + segment [SLOT_1]);
            buf.append(" length = " + segment [SLOT_2]);
            buf.append(" 1st corner = "
                       + segment [SLOT_3] + ", " + segment [SLOT_4]);
            buf.append(" 2nd corner = "
                       + segment [SLOT_5] + ", " + segment [SLOT_6]);
            buf.append(" angle = " + segment [SLOT_7]);
        }
        buf.append("\n");
        return buf.toString();
    }

    /**
     * Returns 0 if the angle of the given segment is positive, else 1.
     */
    private int segmentSide(int i) {
        // An angle of exactly 0 counts as side 1. In buildOutline, side 0 keeps the corner on the
        // forward pass and gets the arc on the way back; side 1 does the reverse.
        return ((double[]) segments.get(i)) [SLOT_7] > 0.0 ? 0 : 1;
    }

}
